package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.fma.util.ColorHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.DateFormat;
import java.util.List;

/**
 * This class maps an array of vouchers to a list of items that you can scroll
 * through
 */
public class VouchersArrayAdapter extends SectionArrayAdapter<PKVVoucher> {
    /**
     * Short date style in the default locale. It is created once per adapter and reused for every
     * row.
     */
    private final DateFormat dateFormatter = DateFormat
            .getDateInstance(DateFormat.SHORT);

    public VouchersArrayAdapter(Context context, List<PKVVoucher> vouchers) {
        super(context, R.layout.appointment_header_row, android.R.id.text1,
                vouchers, null);
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.voucher_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        VoucherHolder holder = new VoucherHolder();
        // The whole inflated row is the holder's row, and its background is recolored for each
        // voucher.
        holder.row = convertView;
        holder.status = (TextView) convertView
                .findViewById(R.id.voucher_status);
        holder.title = (TextView) convertView.findViewById(R.id.voucher_title);
        holder.location = (TextView) convertView
                .findViewById(R.id.voucher_location);
        holder.expirationDate = (TextView) convertView
                .findViewById(R.id.voucher_expiration_date);
        holder.voucherID = (TextView) convertView
                .findViewById(R.id.voucher_id);
        holder.barcode = (ImageView) convertView.findViewById(R.id.voucher_barcode);
        convertView.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView,
            ViewGroup parent, int viewType) {

        PKVVoucher item = getItem(position);
        CredentialsManager credMgr = CredentialsManager
                .getInstance(getContext());
        VoucherHolder holder = (VoucherHolder) convertView.getTag();

        holder.title.setText(Html.fromHtml(item.getPerkTitle()));

        // Barcode type comes from the gym settings, defaulting to CODE_39.
        GymSettings settings = null;
        if (credMgr.getGymInfo() != null)
            settings = credMgr.getGymInfo().getSettings();
        
        // Without gym info or settings, the barcode is drawn as CODE_39.
        BarcodeFormat barcodeType = (settings == null) ? BarcodeFormat.CODE_39 : settings.getBarcodeType();
        // EAN formats need a fixed-length string. The ID label below still shows the voucher code
        // unchanged.
        String idString = getDataString(item.getVoucherCode(), barcodeType);
        
        holder.location.setText(item.getLocationName());
        holder.voucherID.setText(item.getVoucherCode());
        holder.expirationDate
                .setText(dateFormatter.format(item.getExpireDate()));
        holder.status.setText(item.getVoucherStatus());

        generateBarCode(idString, holder.barcode, barcodeType);

        // Both branches set the status icon filter, the status and label colors, the barcode
        // filter and the background. A recycled row therefore never keeps the previous voucher's
        // look.
        if (item.isUnused()) {
            setActiveCell(holder);
        } else {
            setInactiveCell(holder);
        }
    }

    /**
     * The barcode image gets the same color filter as the text labels.
     */
    private void setLabelColors(VoucherHolder holder, int color) {
        holder.title.setTextColor(color);
        holder.location.setTextColor(color);
        holder.expirationDate.setTextColor(color);
        holder.voucherID.setTextColor(color);
        holder.barcode.setColorFilter(color);
    }

    /**
     * Styles an unused voucher. The row background is mutated before recoloring, so the new color
     * stays on this row instead of reaching every view that shares the drawable.
     */
    private void setActiveCell(VoucherHolder holder) {
        Resources res = getContext().getResources();

        // Clear any color filter on the status text's top compound drawable.
        Drawable drawable = holder.status.getCompoundDrawables()[1];
        if (drawable != null) {
            drawable.mutate(); // Makes the drawable independent of its shared state.
            drawable.clearColorFilter();
        }
        int white = res.getColor(R.color.menuPrimaryText);
        holder.status.setTextColor(res.getColor(R.color.successAction));

        // Apply the label color to the rest of the cell.
        setLabelColors(holder, white);

        // Set the row's background to the frost color.
        LayerDrawable layerDrawable = (LayerDrawable) holder.row.getBackground().mutate();
        // The row background must be a LayerDrawable whose R.id.background layer is a
        // GradientDrawable, otherwise these casts throw.
        GradientDrawable backgroundDrawable =
                (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background);
        int frost =  res.getColor(R.color.menuBackgroundFrost);
        backgroundDrawable.setColor(frost);
    }

    /**
     * Styles a used voucher. The status icon is tinted, the text, labels and barcode get the
     * primary text color adjusted by 0.75, and the background the frost color adjusted by 0.85.
     */
    private void setInactiveCell(VoucherHolder holder) {
        Resources res = getContext().getResources();
        // Tint the status text's top compound drawable using a color filter.
        Drawable drawable = holder.status.getCompoundDrawables()[1];
        if (drawable != null) {
            drawable.mutate(); // Makes the drawable independent of its shared state.
            drawable.setColorFilter(res.getColor(R.color.menuPrimaryText), PorterDuff.Mode.SRC_ATOP);
        }
        
        // Change the color of the text and icon color.
        int text = ColorHelper.adjustAlpha(res.getColor(R.color.menuPrimaryText), 0.75f);
        holder.status.setTextColor(text);

        // Apply the faded color to the labels.
        setLabelColors(holder, text);
        
        // Fade the row's background frost color.
        LayerDrawable layerDrawable = (LayerDrawable) holder.row.getBackground().mutate();
        GradientDrawable backgroundDrawable =
                (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background);
        int grey =  ColorHelper.adjustAlpha(res.getColor(R.color.menuBackgroundFrost), 0.85f);
        backgroundDrawable.setColor(grey);
    }
    
    private class VoucherHolder {
        View row;
        TextView status;
        TextView title;
        TextView location;
        TextView expirationDate;
        TextView voucherID;
        ImageView barcode;
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }
    
    /**
     * Convert data to the appropriate digit string to exactly fit the bar type
     * 
     * @param data
     * @return String for barcode creation
     */
    private String getDataString(String data, BarcodeFormat barcodeType) {
        String barcodeString = data;
        
        // Formats other than EAN_13 and EAN_8 get the code unchanged. Null data throws only in the
        // EAN cases, at data.length().
        switch (barcodeType) {
            case EAN_13:
                // Example: "12345" has 5 characters. Thirteen zeros plus "12345" is 18 characters,
                // and dropping the first 5 leaves "0000000012345". A 15-character code drops 15
                // and leaves its own last 13 characters. The result is always exactly 13
                // characters.
                int existingDigits = data.length();
                // Left-pad with zeros, keeping the last 13 characters
                barcodeString = ("0000000000000" + data).substring(existingDigits).substring(0, 13);
                break;
            case EAN_8:
                // Same rule with 8: "123" becomes "00000123".
                existingDigits = data.length();
                // Left-pad with zeros, keeping the last 8 characters
                barcodeString = ("00000000" + data).substring(existingDigits).substring(0, 8);
                break;
        }
        
        return barcodeString;
    }

    /**
     * Draws the barcode into a new bitmap at 90% of the configured dimensions. For example, a
     * 200px width dimen gives a 180px-wide bitmap.
     */
    public void generateBarCode(String recordId, ImageView barcodeImage, BarcodeFormat barcodeType) {
        Bitmap mBitmap = null;
        Resources res = getContext().getResources();
        int height = (int) (res.getDimension(R.dimen.perkville_voucher_barcode_height) * .90f);
        int width = (int) (res.getDimension(R.dimen.perkville_voucher_barcode_width) * .90f);

        // Setup Writer
        Writer mWriter = new MultiFormatWriter();
        try {
            // If the encoder rejects the code, no bitmap is created and the ImageView is cleared,
            // so a recycled row shows no other voucher's barcode.
            BitMatrix bitMatrix = mWriter.encode(recordId, barcodeType, width, height);
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Copies the matrix column by column, one opaque pixel per cell: set cells become
            // black, all others white.
            for (int i = 0; i < width; i++) {//width
                for (int j = 0; j < height; j++) {//height
                    int basicColor = Color.WHITE;
                    if (bitMatrix.get(i, j)) {
                        basicColor = Color.BLACK;
                    }
                        mBitmap.setPixel(i, j, basicColor);
                }
            }
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (mBitmap != null) {
            barcodeImage.setImageBitmap(mBitmap);
        } else {
            barcodeImage.setImageDrawable(null);
        }
    }
}
