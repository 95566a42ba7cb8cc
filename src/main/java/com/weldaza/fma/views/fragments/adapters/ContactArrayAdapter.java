/*
 * Renders contact rows for a list, choosing a layout from each item's ContactInfoType and binding
 * text, a colored action button or a map preview into it. getView inflates a layout only when it
 * gets no recycled view, createHolder caches the child views in the view's tag, and bindView fills
 * them on every call. Action rows (button, email, phone) get a color and icon picked by substring
 * match on the item's info, plus a click listener that builds an intent from that info.
 * Map-capable rows load a static map image for the address into a WebView that ignores touches,
 * and logo rows receive no binding.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.IconButton;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.views.ContactInfo;
import com.weldaza.fma.model.views.ContactInfo.ContactInfoType;
import com.weldaza.fma.util.FMAButtonHelper;
import com.joanzapata.android.iconify.Iconify.IconValue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ContactArrayAdapter extends ArrayAdapter<ContactInfo> {
    /**
     * Takes two format arguments in order: the URL-encoded address for %s and the pixel width for
     * %d; the map height is fixed at 150.
     */
    private final String MAP_URL = "http://maps.google.com/maps/api/staticmap?markers=size:mid|color:red|%s&zoom=17&size=%dx150&maptype=roadmap&sensor=false";
    private static final String TAG = ContactArrayAdapter.class.getSimpleName();
    /**
     * These substrings are tested with String.contains in the fixed order of the if chain in
     * bindView, so the first match wins, e.g. info containing both "twitter" and "vine" is styled
     * as twitter.
     */
    private final String PINTEREST_PATTERN = "pinterest";
    private final String FACEBOOK_PATTERN = "facebook";
    private final String TWITTER_PATTERN = "twitter";
    private final String YELP_PATTERN = "yelp";
    private final String FORSQUARE_PATTERN = "foursquare";
    private final String GOOGLEPLUS_PATTERN = "plus.google";
    private final String TUMBLR_PATTERN = "tumblr";
    private final String VIMEO_PATTERN = "vimeo";
    private final String YOUTUBE_PATTERN = "youtube";
    private final String INSTAGRAM_PATTERN = "instagram";
    private final String LINKEDIN_PATTERN = "linkedin";
    private final String WEIBO_PATTERN = "weibo";
    private final String VINE_PATTERN = "vine";

    /**
     * Kept for resources and for starting the chooser activity from the click listeners created in
     * bindView.
     */
    private Context context;

    public ContactArrayAdapter(Context context, List<ContactInfo> objects) {
        super(context,0, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context ctx = getContext();

        // A recycled view already carries a holder of the matching layout, because the list only
        // hands back views whose type equals getItemViewType for this position.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Button, email and phone items share one layout, logo and business-name items have
            // their own, and every other type falls back to contact_row.
            int type = getItemViewType(position);
            int layout;
            if(type == ContactInfoType.ContactMap.ordinal()){
                layout = R.layout.contact_map_row;
            }else if(type == ContactInfoType.ContactButton.ordinal()
                    || type == ContactInfoType.ContactEmail.ordinal()
                    || type == ContactInfoType.ContactPhone.ordinal()){
                layout = R.layout.contact_extra_row;
            }else if(type == ContactInfoType.ContactLogo.ordinal()){
                layout = R.layout.contact_logo_row;
            } else if(type == ContactInfoType.ContactBussinessName.ordinal()) {
                layout = R.layout.contact_business_name;
            } else{
            	layout = R.layout.contact_row;
            }

            // The holder must be attached before bindView runs, since bindView reads it back from
            // the tag without a null check.
            convertView = inflater.inflate(layout, null);
            createHolder(convertView);
        }


        bindView(position, convertView, parent);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, so the ordinals returned by getItemViewType always fall
        // in the range the list expects.
        return ContactInfoType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        ContactInfo item = getItem(position);
        return(item.getType().ordinal());
    }

    /**
     * Views missing from the chosen layout come back null; bindView checks title and webView for
     * null, while button and info are used directly only on the row types whose layouts it relies
     * on.
     */
    public void createHolder(View convertView){
        ContactHolder holder = new ContactHolder();

        holder.button = (IconButton)convertView.findViewById(R.id.button);
        holder.info = (TextView)convertView.findViewById(R.id.contact_info);
        holder.title = (TextView)convertView.findViewById(R.id.contact_title);
        holder.webView = (WebView)convertView.findViewById(R.id.contact_web);

        // When the layout has a web view, it is made unclickable, disabled and unfocusable so taps
        // go to the list row rather than the map page.
        if(holder.webView != null){
            holder.webView.setClickable(false);
            holder.webView.setEnabled(false);
            holder.webView.setLongClickable(false);
            /** disable touch events */
            holder.webView.setFocusable(false);
            holder.webView.setFocusableInTouchMode(false);
        }

        convertView.setTag(holder);
    }

    public void bindView(int position, View convertView, ViewGroup parent){
        ContactInfo item = getItem(position);

        // Declared final because the click listener below reads it to decide which intent to
        // build.
        final int type = getItemViewType(position);

        ContactHolder holder = (ContactHolder)convertView.getTag();

        if(type == ContactInfoType.ContactButton.ordinal()
                || type == ContactInfoType.ContactEmail.ordinal()
                || type == ContactInfoType.ContactPhone.ordinal()){
            final String info = item.getInfo();

            Resources res = context.getResources();
            int buttonColorResource = R.color.contactAction;
            String extraIcon = null;
            // Defaults are the contactAction color and no icon; yelp and foursquare set only a
            // color, and an info with no matching pattern keeps both defaults.
            if(info.contains(FACEBOOK_PATTERN)){
            	buttonColorResource = R.color.facebook;
                extraIcon = IconValue.fa_facebook_square.formattedName();
            }else if(info.contains(PINTEREST_PATTERN)){
            	buttonColorResource = R.color.pinterest;
                extraIcon = IconValue.fa_pinterest_square.formattedName();
            }else if(info.contains(TWITTER_PATTERN)){
            	buttonColorResource = R.color.twitter;
                extraIcon = IconValue.fa_twitter_square.formattedName();
            }else if(info.contains(YELP_PATTERN)){
            	buttonColorResource = R.color.yelp;
            }else if(info.contains(FORSQUARE_PATTERN)){
            	buttonColorResource = R.color.forsquare;
            }else if(info.contains(GOOGLEPLUS_PATTERN)){
            	buttonColorResource = R.color.googlePlus;
                extraIcon = IconValue.fa_google_plus_square.formattedName();
            }else if(info.contains(TUMBLR_PATTERN)){
            	buttonColorResource = R.color.tumblr;
                extraIcon = IconValue.fa_tumblr_square.formattedName();
            }else if(info.contains(VIMEO_PATTERN)){
            	buttonColorResource = R.color.vimeo;
                extraIcon = IconValue.fa_vimeo_square.formattedName();
            }else if(info.contains(YOUTUBE_PATTERN)){
            	buttonColorResource = R.color.youtube;
                extraIcon = IconValue.fa_youtube_square.formattedName();
            }else if(info.contains(INSTAGRAM_PATTERN)){
                extraIcon = IconValue.fa_instagram.formattedName();
                buttonColorResource = R.color.instagram;
            }else if(info.contains(LINKEDIN_PATTERN)){
                extraIcon = IconValue.fa_linkedin_square.formattedName();
                buttonColorResource = R.color.linkedin;
            }else if(info.contains(WEIBO_PATTERN)){
                extraIcon = IconValue.fa_weibo.formattedName();
                buttonColorResource = R.color.weibo;
            }else if(info.contains(VINE_PATTERN)){
                extraIcon = IconValue.fa_vine.formattedName();
                buttonColorResource = R.color.vine;
            }
            
            // With an icon the button text is the icon's formatted name, a space, then the title;
            // without one it is the title alone.
            if (extraIcon != null) {
            	holder.button.setText(String.format("%1$s %2$s", extraIcon, item.getTitle()));
            } else {
            	holder.button.setText(item.getTitle());
            }
            
            FMAButtonHelper.setButtonBackgroundColor(holder.button, res.getColor(buttonColorResource));
            
            // The listener captures info and type at bind time, so each rebind of a recycled view
            // replaces it with one for the new item.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Email becomes ACTION_VIEW on "mailto:" plus info, phone becomes ACTION_DIAL
                    // on "tel:" plus info (info "555-1234" gives tel:555-1234), and any other
                    // button parses info itself as the URI.
                    if(type == ContactInfoType.ContactEmail.ordinal()){
                        intent = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.parse("mailto:" + info);
                        intent.setData(data);
                    }else if(type == ContactInfoType.ContactPhone.ordinal()){
                        intent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + info);
                        intent.setData(data);
                    }else{
                        intent = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.parse(info);
                        intent.setData(data);
                    }
                    // Wrapping the intent in a chooser titled with the app name lets the user pick
                    // the handling app each time.
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
                }
            });
        }else if(type != ContactInfoType.ContactLogo.ordinal()){
            // Business-name rows set only the title; info and map handling apply to the remaining
            // types.
            if(type == ContactInfoType.ContactBussinessName.ordinal()) {
            	holder.title.setText(item.getTitle());
            } else {
	            holder.info.setText(item.getInfo());
	
	            // Title is optional in these layouts, so it is filled only when present.
	            if(holder.title != null){
	                holder.title.setText(item.getTitle());
	            }
	
	            if(holder.webView != null){
                    // The address stays empty if encoding throws, and the URL is then built with
                    // an empty marker location.
                    String address = "";
                    // getWidth returns 0 before the view has been laid out, so a width of 0 yields
                    // size=320x150, while a measured 480 yields size=480x150.
                    int width = holder.webView.getWidth();
                    try {
                        address = URLEncoder.encode(item.getInfo(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    final String url = String.format(MAP_URL, address, (width >0) ? width : 320);
                    // The full URL is logged only when the debug flag is on.
                    if(LogConstants.DEBUG) {
                        Log.d(TAG, "Map URL: " + url);
                    }
	                holder.webView.loadUrl(url);
	            }
            }
        }
    }

    /**
     * Per-row cache of the looked-up child views, stored as the row's tag by createHolder; any
     * field may be null when its layout lacks that view.
     */
    private class ContactHolder{
        TextView title;
        TextView info;
        WebView  webView;
        IconButton button;
    }

}
