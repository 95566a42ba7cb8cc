package com.weldaza.fma.views.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.HttpImageAsync;
import com.weldaza.fma.util.ImageDownloadObserver;
import com.flurry.android.FlurryAgent;

/**
 * Shows one staff member's photo, name and bio from the Staff in the arguments. Tapping the photo
 * zooms it over the container, and tapping the zoomed image shrinks it back.
 */
public class ScheduleStaffInfoFragment extends Fragment {
    public static final String ARG_STAFF_DATA = "ScheduleStaffInfo.ARGS_STAFF_DATA";

    private Staff staffData;

    private ImageView instructorPic;
    private TextView  instructorName;
    private TextView  instructorDescription;

    private ImageView expandedImageView;

    protected static final String TAG = ScheduleStaffInfoFragment.class.getSimpleName();

    protected Animator mCurrentAnimator;

    protected final long mShortAnimationDuration = 200;

    private View frameContainer;


    @Override
    public void onStart() {
        super.onStart();
        // Start Flurry session
        // Flurry Analytics
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop Flurry session
        FlurryAgent.onEndSession(getActivity());

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments staffData stays null, and updateStaffData dereferences it on
            // resume, so ARG_STAFF_DATA is required.
            staffData = (Staff)args.getSerializable(ARG_STAFF_DATA);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (LogConstants.DEBUG) Log.d(TAG, "onCreateView called...");

        View v = inflater.inflate(R.layout.fragment_schedule_staff_info, container, false);

        instructorPic         = (ImageView)v.findViewById(R.id.instructor_pic);
        instructorName        = (TextView) v.findViewById(R.id.class_instructor);
        instructorDescription = (TextView) v.findViewById(R.id.staff_description);

        expandedImageView = (ImageView)v.findViewById(R.id.expanded_image);

        frameContainer = v.findViewById(R.id.container);

        final View classDetailBackground = v.findViewById(R.id.classDetailBackground);

        // The background uses the text background colour at 80% alpha.
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(getResources().getColor(R.color.classDetailTextBackground), 0.8f)));

        return v;


    }

    public void onResume() {
        super.onResume();

        // Runs on every resume: it resets the placeholder, rebinds the click handler and requests
        // the image again.
        updateStaffData();
    }

    private void zoomImageFromThumb(final View thumbView, Drawable imageDrawable) {
        // If there's an animation in progress, cancel it immediately and
        // proceed with this one.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // Load the high-resolution "zoomed-in" image.
        expandedImageView.setImageDrawable(imageDrawable);
        // Semi-transparent black (alpha 0xBB) behind the zoomed image.
        expandedImageView.setBackgroundColor(0xBB000000);

        // Calculate the starting and ending bounds for the zoomed-in image.
        // This step involves lots of math. Yay, math.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();


        // Both rects are shifted to the container's origin so start and end positions share one
        // coordinate space for the x/y animation.
        thumbView.getGlobalVisibleRect(startBounds);
        frameContainer.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the
        // "center crop" technique. This prevents undesirable stretching during
        // the animation.
        // Also calculate the start scaling factor (the end scaling factor is
        // always 1.0).
        float startScale;
        // Example: final 1000x500 (ratio 2) and thumb 100x100 (ratio 1). The final is wider, so
        // startScale = 100/500 = 0.2, startWidth = 200 and delta = 50. The start rect widens to
        // 200x100, centred on the thumb.
        if ((float) finalBounds.width() / finalBounds.height() > 
        (float) startBounds.width() / startBounds.height()) {
            // Extend start bounds horizontally
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2.0f;
            // Rect fields are ints, so the fractional part of the delta is dropped.
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2.0f;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // Hide the thumbnail and show the zoomed-in view. When the animation
        // begins, it will position the zoomed-in view in the place of the
        // thumbnail.
        ViewCompat.setAlpha(thumbView, 0f);
        expandedImageView.setVisibility(View.VISIBLE);

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        try {
            // A top-left pivot makes the scale grow from the same corner the x/y animation
            // positions.
            expandedImageView.setPivotX(0f);
            expandedImageView.setPivotY(0f);
        }
        catch (final NoSuchMethodError e) {
            // safe to ignore, added in 3.0
        }

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedImageView, "x", startBounds.left,
                        finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, "y", startBounds.top,
                        finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, "scaleX", startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView, "scaleY", startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        // The field is cleared on end or cancel so a finished animator is never cancelled again.
        set.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;

        // Upon clicking the zoomed-in image, it should zoom back down
        // to the original bounds and show the thumbnail instead of
        // the expanded image.
        final float startScaleFinal = startScale;
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling the zoom-in runs its cancel callback, which clears the field before
                // the new animator is stored.
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }

                // Animate the four positioning/sizing properties in parallel,
                // back to their original values.
                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator
                                .ofFloat(expandedImageView, "x", finalBounds.left,
                                        startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView, "y", finalBounds.top,
                                        startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView, "scaleX", 1f, startScaleFinal))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView, "scaleY", 1f, startScaleFinal));
                set.setDuration(mShortAnimationDuration);
                set.setInterpolator(new DecelerateInterpolator());

                set.addListener(new AnimatorListenerAdapter() {

                    // The thumbnail is restored and the overlay hidden on both end and cancel, so
                    // an interrupted zoom-out never leaves the thumb invisible.
                    public void onAnimationEnd(Animator animation) {
                        ViewCompat.setAlpha(thumbView, 1f);
                        expandedImageView.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }

                    public void onAnimationCancel(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }

    private void updateStaffData() {

        // The placeholder is tinted with the text colour and shown until a download replaces it.
        instructorPic.setColorFilter(getResources().getColor(R.color.classDetailTextColor), PorterDuff.Mode.SRC_ATOP);
        instructorPic.setImageResource(R.drawable.staff_profile);

        String thumbUrl = staffData.getImageUrl();

        if (thumbUrl != null) {
            instructorPic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Make sure this will work only with honeycomb or newer (3.0 and up)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // This zooms whatever drawable is current, which is still the placeholder
                        // if the download has not finished.
                        zoomImageFromThumb(instructorPic, instructorPic.getDrawable());
                    }

                }
            });
            HttpImageAsync req = new HttpImageAsync();
            req.addObserver(new ImageDownloadObserver(thumbUrl, instructorPic));

            instructorPic.setTag(thumbUrl);
            req.request(thumbUrl);
        }
        else {
            // With no URL, any handler left from earlier data is removed so the photo is not
            // zoomable.
            instructorPic.setOnClickListener(null);
        }
        // Name and bio are rendered as HTML; a null bio shows empty text.
        instructorName.setText(Html.fromHtml(staffData.getName()));
        instructorDescription.setText(staffData.getBio() != null?Html.fromHtml(staffData.getBio()):"");            

    }

}
