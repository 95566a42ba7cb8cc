/*
 * Shows the signed-in client's member card: name, email, phone, address, city, country, a profile
 * photo and a barcode of the client ID. onCreate caches the client from the application's
 * CredentialsManager, onCreateView binds the views and hides the photo when the gym settings ask
 * for it, and onResume fills everything through updateProfileInfo when a client exists.
 * updateProfileInfo picks a phone number, formats it in national style with libphonenumber, hides
 * each empty text field, pads the ID for EAN formats through getDataString and draws the barcode
 * with ZXing in generateBarCode. The photo starts as a tinted placeholder, and a download of the
 * client's photo URL is requested through HttpImageAsync.
 */
package com.weldaza.fma.views.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.util.HttpImageAsync;
import com.weldaza.fma.util.ImageDownloadObserver;
import com.flurry.android.FlurryAgent;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Locale;

public class ProfileMemberCardFragment extends Fragment
{
    private static final String TAG = ProfileMemberCardFragment.class.getName();
    // UI
    private ImageView profilePic;
    private ImageView barcode;
    private TextView profileClientName;
    private TextView profileClientMail;
    private TextView profileClientPhone;
    private TextView profileClientAddress;
    private TextView profileClientCity;
    private TextView profileClientID;
    private TextView profileClientCountry;

    /**
     * Cached once in onCreate; when it is null, onResume fills nothing and the layout keeps its
     * defaults.
     */
    private Client client;

    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CredentialsManager credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();
        client = credentialsManager.getClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CredentialsManager credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();
        GymSettings settings;
        if(credentialsManager.getGymInfo()==null) {
            settings = null;
        } else {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_member_card, container, false);

        profilePic = (ImageView) view.findViewById(R.id.profile_pic);
        profileClientName = (TextView) view.findViewById(R.id.profile_client_name);
        profileClientMail = (TextView) view.findViewById(R.id.profile_client_mail);
        profileClientPhone = (TextView) view.findViewById(R.id.profile_client_phone);
        profileClientAddress = (TextView) view.findViewById(R.id.profile_client_address);
        profileClientCity = (TextView) view.findViewById(R.id.profile_client_city);
        profileClientCountry = (TextView) view.findViewById(R.id.profile_client_country);
        profileClientID = (TextView) view.findViewById(R.id.member_card_id);
        barcode = (ImageView) view.findViewById(R.id.member_card_barcode);
        // Only a hide flag in gym settings that are present hides the photo; missing gym info
        // keeps it visible.
        profilePic.setVisibility((settings!=null && settings.getHideUserPhoto()) ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (client != null)
        {
            // Refilled on every resume, so the barcode is redrawn and the photo requested again
            // each time the screen returns.
            updateProfileInfo();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    protected void updateProfileInfo()
    {
        String mobilePhoneNumber;

        // Store client phone
        if (client.getMobilePhone().length() > 0)
        {
            mobilePhoneNumber = client.getMobilePhone();
        }
        else if (client.getHomePhone().length() > 0)
        {

            mobilePhoneNumber = client.getHomePhone();
        }
        else
        {

            mobilePhoneNumber = client.getWorkPhone();
        }

        CredentialsManager credentialsManager = ((Application)
                getActivity().getApplication()).getCredentialsManager();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumberProto = null;

        // With this constant set, no parsing happens and the raw number is shown.
        if (!ApplicationConstants.CUSTOMIZATIONS_DISABLE_PHONE_FORMATTING)
        {
            LocationMBOSettings MBOSettings = credentialsManager.getMBOSettings();

            String countryIso;
            // The country code is the default region for numbers written without a + prefix; with
            // no MBO settings the device locale's country is used, for example "US" on an en_US
            // device.
            if (MBOSettings == null)
            {
                countryIso = Locale.getDefault().getCountry();
            }
            else
            {
                countryIso = MBOSettings.getLocationCountryCode();
            }

            try
            {
                phoneNumberProto = phoneUtil.parse(mobilePhoneNumber, countryIso);
            }
            catch (NumberParseException e)
            {
                // do nothing, we'll just use the raw number
            }
        }

        // NATIONAL style leaves out the country code, so a US number such as +12015550123 shows as
        // (201) 555-0123.
        String clientPhoneDisplay = (phoneNumberProto != null)
                ? phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
                : mobilePhoneNumber;

        GymSettings settings;
        if(credentialsManager.getGymInfo() == null) {
            settings = null;
        } else {
            settings = credentialsManager.getGymInfo().getSettings();
        }
        BarcodeFormat barcodeType;
        // CODE_39 is used when there are no gym settings; otherwise the gym's configured type is
        // used, and both getDataString and generateBarCode depend on it.
        if(settings == null) {
            barcodeType = BarcodeFormat.CODE_39;
        } else {
            barcodeType = settings.getBarcodeType();
        }

        profileClientName.setText(client.getFirstName() + " " + client.getLastName());
        profileClientMail.setText(client.getEmail());

        // A parse failure, disabled formatting or an empty work number all bring the raw string
        // here; null or empty hides the row instead of showing a blank line.
        if (clientPhoneDisplay == null || "".equals(clientPhoneDisplay))
        {
            profileClientPhone.setVisibility(View.GONE);
        }
        else
        {
            profileClientPhone.setVisibility(View.VISIBLE);
            profileClientPhone.setText(clientPhoneDisplay);
        }

        String address1 = client.getAddressLine1();

        if (address1 == null || "".equals(address1))
        {
            profileClientAddress.setVisibility(View.GONE);
        }
        else
        {
            profileClientAddress.setVisibility(View.VISIBLE);
            profileClientAddress.setText(client.getAddressLine1());
        }

        String city = client.getCity();

        if (city == null || "".equals(city))
        {
            profileClientCity.setVisibility(View.GONE);
        }
        else
        {
            profileClientCity.setVisibility(View.VISIBLE);
            profileClientCity.setText(client.getCity());
        }

        String country = client.getCountry();

        if (country == null || "".equals(country))
        {
            profileClientCountry.setVisibility(View.GONE);
        }
        else
        {
            profileClientCountry.setVisibility(View.VISIBLE);
            profileClientCountry.setText(client.getCountry());
        }

        // ID and BarCode
        String idString = getDataString(client.getId(), barcodeType);
        generateBarCode(idString, barcode, barcodeType);
        profileClientID.setText(idString);

        retrieveProfilePic(client.getPhotoURL());

    }
    private void retrieveProfilePic(String url)
    {
        // Highlight default profile pic, and update
        // profile picture asynchronously
        profilePic.setColorFilter(getResources().getColor(R.color.classDetailTextColor),
                PorterDuff.Mode.SRC_ATOP);
        profilePic.setImageResource(R.drawable.staff_profile);

        // A null URL keeps the tinted placeholder; the tag records which URL this view was last
        // asked to show.
        if (url != null)
        {
            HttpImageAsync req = new HttpImageAsync();
            req.addObserver(new ImageDownloadObserver(url, profilePic));
            profilePic.setTag(url);
            req.request(url);
        }
    }
    /**
     * Pads EAN IDs on the left with zeros to the fixed length. For EAN_13, "12345" becomes
     * "0000000012345". An ID longer than 13 keeps only its last 13 characters, because
     * substring(existingDigits) drops as many leading characters as the ID has. EAN_8 works the
     * same way with 8. Other formats return the ID unchanged.
     */
    private String getDataString(String id, BarcodeFormat barcodeType) {
        String barcodeString = id;
        switch (barcodeType) {
            case EAN_13:
            {
                int existingDigits = id.length();
                barcodeString = ("0000000000000" + id).substring(existingDigits).substring(0,13);
                break;
            }
            case EAN_8:
            {
                int existingDigits = id.length();
                // For example "1234" becomes "00001234".
                barcodeString = ("00000000" + id).substring(existingDigits).substring(0,8);
                break;
            }
            default:
                //default id, might be alpha or numeric and will not be reformatted
                break;
        }
        return barcodeString;
    }
    public void generateBarCode(String id, ImageView imgBarcode, BarcodeFormat barcodeType)
    {
        if (LogConstants.DEBUG) Log.d(TAG, "Generating code for ID " + id);

        Resources res = getResources();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The bitmap spans the screen width less 20 pixels and 90% of the card's barcode height
        // dimension; on a 1080-pixel-wide display it is 1060 pixels wide.
        int width = point.x - 20;
        int height = (int)(res.getDimension(R.dimen.member_card_barcode_height) * .9f);

        Bitmap mBitmap = null;
        // MultiFormatWriter
        Writer writer = new MultiFormatWriter();

        try
        {
            // The ID is upper-cased only for encoding; the ID text view shows idString as passed
            // in.
            BitMatrix bitMatrix = writer.encode(id.toUpperCase(), barcodeType, width, height);
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Copies the matrix one pixel at a time: set bits become black, all others white.
            for (int x = 0; x < width; x++)
            {
                for (int y = 0; y < height; y++)
                {
                    mBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        catch (WriterException | IllegalArgumentException e)
        {
            // An ID that is no valid code of the type, such as an EAN whose last digit is not its
            // check digit, leaves the card without a barcode.
            e.printStackTrace();
        }
        // After an encoding failure mBitmap is still null and the ImageView is not touched.
        if (mBitmap != null)
        {
            imgBarcode.setImageBitmap(mBitmap);
        }
    }
}
