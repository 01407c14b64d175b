/*
 * Stacks a spinner and an image in a LinearLayout, and callers switch between the spinning loader,
 * the image, or neither; both start hidden. The image is a mipmap named by the XML attribute
 * image, and the spinner turns through one rotation animation built in instantiate.
 */
package report.it_tester.com.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import report.it_tester.com.R;

public class LoaderImageView extends LinearLayout {
    private Context mContext;
    private ImageView mImage;
    private ImageView mSpinner;
    Animation mRotateAnimation;

    public LoaderImageView(Context context) {
        super(context);
        instantiate(context, null);
    }

    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        String image;

        // Reads the attribute with no namespace, so only an unprefixed image attribute in the XML
        // is found.
        image = attrs.getAttributeValue(null, "image");

        if (image != null) {
            instantiate(context,image);
        } else {
            instantiate(context, null);
        }
    }

    private void instantiate(Context context, String imageName) {
        mContext = context;

        mImage = new ImageView(mContext);
        mImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // getIdentifier returns 0 when no resource matches, so an unknown or missing name leaves
        // the image blank.
        int resId = imageName == null ? 0 : getResources().getIdentifier(imageName,"mipmap", context.getPackageName());
        if(resId!=0){
            mImage.setImageResource(resId);

        }

        mSpinner = new ImageView(mContext);
        mSpinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSpinner.setImageResource(R.mipmap.loading_gris);
        mSpinner.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Turns once per second about the spinner's own center, at constant speed, repeating until
        // the animation is cleared.
        mRotateAnimation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setDuration(1000);

        hideAllDrawable();

        // The spinner is added first, so it comes before the image in the layout.
        this.addView(mSpinner);
        this.addView(mImage);
    }

    public void setImageDrawable() {
        // Stops the endless rotation before hiding the spinner and showing the image.
        mSpinner.clearAnimation();
        mSpinner.setVisibility(View.GONE);
        mImage.setVisibility(View.VISIBLE);
    }

    public void setSpinnerDrawable() {
        mSpinner.startAnimation(mRotateAnimation);
        mSpinner.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.GONE);
    }

    /**
     * The spinner becomes INVISIBLE and keeps its space while the image becomes GONE, so the
     * layout holds the spinner's footprint with nothing shown.
     */
    public void hideAllDrawable() {
        mSpinner.clearAnimation();
        mSpinner.setVisibility(View.INVISIBLE);
        mImage.setVisibility(View.GONE);
    }
}
