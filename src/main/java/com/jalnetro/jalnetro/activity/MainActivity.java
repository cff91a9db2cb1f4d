/*
 * Hosts every screen of the app as a fragment swapped into one container, with showFragment as the
 * single switching point: it takes indices into the list built by FragmentOptions, sends
 * login-required screens through the login fragment and records next and previous fragment ids in
 * the shared IWaiterApplication. Delayed-order intents, both at launch and through onNewIntent,
 * store their bundle in that application object and steer to restaurant selection or the main
 * menu. Fragments also call back into the activity to show a blurred loading overlay and to
 * collapse or expand the top bar, and the activity recreates itself after a long stop.
 */
package com.jalnetro.jalnetro.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.Blur;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity {
    private static String TAG = MainActivity.class.getSimpleName();
    public LinearLayout mIwaiterBarBackground;
    public static int logo_height;
    private final static long HOUR_TO_RESTART = 2 * 60 * 60 * 1000;
    public static final String EXTRA_DELAYED_RESTAURANT_ID = "EXTRA_DELAYED_RESTAURANT_ID";
    public static final String EXTRA_DELAYED_ORDER_ID = "EXTRA_DELAYED_ORDER_ID";
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Starts at the select-restaurant index because initStartFragment always adds that fragment
     * first; showFragment compares against this to skip redundant switches.
     */
    private int mCurrentFragmentIndex = FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT;
    private boolean mNeedToRestart;
    /**
     * Wall-clock time of the last onStop, compared in onResume against HOUR_TO_RESTART (7,200,000
     * ms).
     */
    private long mStopTime;
    private TextView mLogoRestaurantTitleTv;
    private CallbackManager mCallbackManager;
    private boolean mCreated = false;
    /**
     * Guards the bar animations so repeated hide or show calls start only one collapse or expand.
     */
    private boolean mIWaiterBarHidden = false;
    private boolean mCountDownEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreate() called");

        // Passing null instead of the saved state means no fragments are restored by the
        // framework, so initStartFragment below always builds the screen from scratch.
        super.onCreate(null);

        // The SDK must be initialised before the callback manager is created from it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.main_fragment_activity_layout);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .build();
        // The image loader singleton is configured here, before any fragment is shown that could
        // load images through it.
        ImageLoader.getInstance().init(config);

        mIwaiterBarBackground = (LinearLayout) findViewById(R.id.main_fragment_iwaiter_bar_background);
        mLogoRestaurantTitleTv = (TextView) findViewById(R.id.restaurant_title_tv);

        mIwaiterBarBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the top bar acts exactly like the system back key.
                MainActivity.this.callOnBackButtonPressedActionInChild();
            }
        });
        // Must run before initStartFragment and any showFragment call, since both read fragments
        // from this list by index.
        FragmentOptions.initFragmentsList(mFragments);

        mLogoRestaurantTitleTv.setTypeface(IWaiterFonts.get(this).getDaxCompactMedium());

        initStartFragment();

        printKeyHash();

        // Handles a delayed-order launch; other launches only log.
        if (getIntent() != null && Util.isDelayedBundle(getIntent().getExtras())) {
            Bundle bundle = getIntent().getExtras();
            loginToOrderDelayedRestaurant(bundle);
        } else {
            IWLogs.d(TAG, "onCreate empty intent");
        }

    }

    /**
     * A missing restaurant id reads as 0 from getInt. The bundle is kept in the application object
     * so later screens can finish the delayed order; if restaurant selection is already on screen
     * it selects the restaurant directly, otherwise it brings that screen forward.
     */
    private void loginToOrderDelayedRestaurant(Bundle bundle) {
        int restaurantId = bundle.getInt(EXTRA_DELAYED_RESTAURANT_ID);
        getIWApplication().setOrderDelayedBundle(bundle);
        SelectRestaurantFragment selectFragment = (SelectRestaurantFragment) mFragments.get(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
        if (selectFragment != null && selectFragment.isVisible()) {
            selectFragment.selectRestaurant(restaurantId);
        } else {
            showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
        }
        IWLogs.d(TAG, "loginToOrderDelayedRestaurant:" + bundle.toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        IWLogs.i(TAG, "onNewIntent: " + (intent != null ? intent.toString() : null));
        if (intent != null && Util.isDelayedBundle(intent.getExtras())) {
            // A restaurant counts as selected only when a non-empty token is stored and a menu is
            // loaded; otherwise the intent goes through the same path as a delayed launch.
            String authTok = getSharedPreferences(ProfileUtils.PROFILE_SHARED_PREFERENCE_NAME, MODE_PRIVATE).getString(ProfileUtils.PROFILE_IWAITER_TOKEN_KEY, "");
            boolean isRestSelected = !TextUtils.isEmpty(authTok) && getIWApplication().getRestaurantMenu() != null;
            if (isRestSelected) {
                int intentRestaurantId = intent.getExtras().getInt(EXTRA_DELAYED_RESTAURANT_ID);
                // A delayed order for a different restaurant than the current one is dropped
                // without changing screens.
                if (intentRestaurantId != getIWApplication().getRestaurantBean().getId()) {
                    IWLogs.i(TAG, "Skipping delayed order - currently selected different restaurant.");
                    return;
                }
                getIWApplication().setOrderDelayedBundle(intent.getExtras());
                Fragment menuFragment = mFragments.get(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
                // If the main menu is visible it jumps straight to my orders; otherwise the menu
                // is shown first.
                if (menuFragment != null && menuFragment.isVisible()) {
                    ((RestaurantMainMenuFragment) menuFragment).goToMyOrders();
                } else {
                    showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
                }
            } else {
                Bundle bundle = intent.getExtras();
                loginToOrderDelayedRestaurant(bundle);
            }
        } else {
            IWLogs.e(TAG, "onNewIntent: bad intent");
        }

        super.onNewIntent(intent);
    }

    private IWaiterApplication getIWApplication() {
        return (IWaiterApplication) this.getApplication();
    }

    /**
     * Non-zero colours go through a hex round trip: 0xFF336699 gives "ff336699", parsed back as
     * the same opaque colour; 0x336699 gives "#336699", read as opaque; 0x1234 gives "#1234",
     * which parseColor rejects, so black is used. Zero means black.
     */
    public void setRestaurantNameAndColorOnLogo(String restaurantNameOnLogo, int logoRestaurantTitleColor) {
        mLogoRestaurantTitleTv.setText(restaurantNameOnLogo);
        if (logoRestaurantTitleColor != 0) {
            try {
                String colour = Integer.toHexString(logoRestaurantTitleColor);
                logoRestaurantTitleColor = Color.parseColor("#" + colour);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                logoRestaurantTitleColor = Color.BLACK;
            }
        } else {
            logoRestaurantTitleColor = Color.BLACK;
        }
        mLogoRestaurantTitleTv.setTextColor(logoRestaurantTitleColor);
    }

    /**
     * The restart fires only if the activity was stopped for more than two hours; recreate builds
     * a new instance, which also resets the flag and stop time.
     */
    protected void onResume() {
        super.onResume();
        long now = System.currentTimeMillis();
        if (mNeedToRestart && (now - mStopTime > HOUR_TO_RESTART)) {
            recreate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mNeedToRestart = true;
        mStopTime = System.currentTimeMillis();
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of the named package; a missing package
     * or algorithm is silently ignored and nothing is logged.
     */
    private void printKeyHash() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo("com.jalnetro.jalnetro", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                IWLogs.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Hands the content container and the overlay to Blur, stretches the overlay over the whole
     * screen and fades it in over 100 ms; fillAfter keeps it fully opaque once the fade ends.
     */
    public void showProgressBar() {
        FrameLayout viewPager = (FrameLayout) findViewById(R.id.viewPager);
        FrameLayout bluredLoadingScreen = (FrameLayout) findViewById(R.id.blured_loading_screen);
        new Blur(this, viewPager, bluredLoadingScreen).start();
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bluredLoadingScreen.setLayoutParams(lp);
        bluredLoadingScreen.setVisibility(View.VISIBLE);

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(100);
        animation.setFillAfter(true);
        bluredLoadingScreen.startAnimation(animation);

        ProgressBar pb = (ProgressBar) findViewById(R.id.main_activity_pb);
        pb.setVisibility(View.VISIBLE);
    }

    /**
     * The progress bar is hidden at once while the overlay fades out over 100 ms.
     */
    public void hideProgressBar() {
        final FrameLayout bluredLoadingScreen = (FrameLayout) findViewById(R.id.blured_loading_screen);

        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(100);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the filled-after animation before setting GONE stops the final
                // zero-alpha state from lingering on the view.
                bluredLoadingScreen.clearAnimation();
                bluredLoadingScreen.setVisibility(View.GONE);
            }
        });
        animation.setFillAfter(true);
        bluredLoadingScreen.startAnimation(animation);

        ProgressBar pb = (ProgressBar) findViewById(R.id.main_activity_pb);
        pb.setVisibility(View.INVISIBLE);
    }

    /**
     * Launch extras become the first fragment's arguments. It is added rather than replaced and
     * not put on the back stack, so it is the root screen.
     */
    private void initStartFragment() {
        Fragment fv = mFragments.get(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
        fv.setArguments(getIntent().getExtras());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.viewPager, fv);

        ft.commit();
    }

    public void showFragment(int fragmentId) {
        Util.hideAnyDialogs();
        int index = fragmentId;
        IWLogs.e(TAG, "fragment to switch = " + index);

        // My orders, my favourites, the new order, my settings and add credit card need a login:
        // the requested id is remembered as the next fragment and the user is sent to the login
        // fragment instead when no token is stored, unless in demo mode.
        if (index == FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT || index == FragmentOptions.ID_MY_FAVOURITES_FRAGMENT
                || index == FragmentOptions.ID_ADD_CREDIT_CARD || index == FragmentOptions.ID_MY_SETTINGS
                || index == FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT) {

            // Going from my settings to add credit card keeps my settings as the previous fragment,
            // so returning from add credit card leads back to it.
            if (getIWApplication().getNextFragmentId() == FragmentOptions.ID_MY_SETTINGS && index == FragmentOptions.ID_ADD_CREDIT_CARD) {
                // Keeps my settings as the screen to return to when add credit card is reached
                // from it.
                getIWApplication().setPreviousFragmentId(FragmentOptions.ID_MY_SETTINGS);
            }
            // Remembered so the login flow can forward the user to the screen they first asked
            // for.
            getIWApplication().setNextFragmentId(index);

            // In demo mode the login check is skipped and the requested screen opens directly.
            if (!(DemoUtils.isDemo()) && ProfileUtils.getProfileIWaiterToken(this).equals("null")) {
                index = FragmentOptions.ID_USER_LOGIN_FRAGMENT;
                IWLogs.e(TAG, "login required! = " + index);

            }

        } else if (index != FragmentOptions.ID_CVV && !(index == FragmentOptions.ID_MY_PROFILE
                && getIWApplication().getPreviousFragmentId() == FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT)) {
            // Every other screen becomes the previous one, except CVV and my profile when reached
            // after the thank-you screen, so returning from those keeps the earlier target.
            getIWApplication().setPreviousFragmentId(index);
        }

        // A request for the current index does nothing; after a redirect the current index is the
        // login one, so a second protected request while still logged out is skipped.
        if (mCurrentFragmentIndex != index) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // A fragment already in the manager under this id is reused; otherwise the preset list
            // instance is used.
            Fragment fv = fm.findFragmentById(index);
            if (fv == null) {
                fv = mFragments.get(index);
            }
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.viewPager, fv);
            ft.addToBackStack(null);
            // Allowing state loss lets a switch run after the state is saved, such as from
            // onNewIntent while stopped, without throwing; the transaction may then be lost if the
            // activity is restored.
            ft.commitAllowingStateLoss();
            mCurrentFragmentIndex = index;
            IWLogs.d(TAG, "fragment changing = " + index);
        }

    }

    @Override
    public void onBackPressed() {
        // The default back handling is never called, so the back stack is popped and the activity
        // finished only if the current fragment does so itself.
        callOnBackButtonPressedActionInChild();
    }

    /**
     * Dispatches back to the fragment at the current index; one that does not implement the
     * listener throws a ClassCastException, which is caught and logged, leaving back with no
     * effect.
     */
    private void callOnBackButtonPressedActionInChild() {
        try {
            ((OnBackButtonPressedListener) mFragments.get(mCurrentFragmentIndex)).onBackButtonPressed();
        } catch (Exception e) {
            IWLogs.e(TAG, "This fragment doesn't implemented OnBackButtonPressedListener interface");
            e.printStackTrace();
        }
    }

    /**
     * Despite its name, it receives the bar's current height on every animation frame, not only at
     * the end.
     */
    public interface onActionFinishedListener {
        public void onActionFinished(int newHeight);
    }

    /**
     * Measuring with unspecified specs gives the view's natural height, which is the target of the
     * 0-to-height slide.
     */
    private void expand(final View v, final onActionFinishedListener listener) {
        v.setVisibility(View.VISIBLE);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        final ValueAnimator mAnimator = slideAnimator(0, v.getMeasuredHeight(), v, listener);
        mAnimator.start();
    }

    /**
     * Slides from the height currently laid out down to 0; the view stays visible at zero height.
     */
    private void collapse(final View v, final onActionFinishedListener listener) {
        int finalHeight = v.getHeight();
        ValueAnimator mAnimator = slideAnimator(finalHeight, 0, v, listener);
        mAnimator.start();
    }

    /**
     * Each frame writes the animated value into the layout height, reports it to the listener and
     * reapplies the params so a new layout pass happens.
     */
    private ValueAnimator slideAnimator(int start, int end, final View v, final onActionFinishedListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                if (listener != null) {
                    listener.onActionFinished(value);
                }
                v.setLayoutParams(layoutParams);
            }
        });

        return animator;
    }

    /**
     * The flag flips before the animation starts, so a second call during the collapse is ignored.
     */
    public void hideIWaiterBar(final onActionFinishedListener listener) {
        if (!mIWaiterBarHidden) {
            mIWaiterBarHidden = true;
            collapse(mIwaiterBarBackground, listener);
        }
    }

    public void showIWaiterBar(final onActionFinishedListener listener) {
        if (mIWaiterBarHidden) {
            mIWaiterBarHidden = false;
            expand(mIwaiterBarBackground, listener);
        }
    }

    public void hideIWaiterBar() {
        if (!mIWaiterBarHidden) {
            mIWaiterBarHidden = true;
            collapse(mIwaiterBarBackground, null);
        }
    }

    public void showIWaiterBar() {
        if (mIWaiterBarHidden) {
            mIWaiterBarHidden = false;
            expand(mIwaiterBarBackground, null);
        }
    }

    public boolean isCountDownEnabled() {
        return mCountDownEnabled;
    }

    public void setCountDownEnabled(boolean mCountDownEnabled) {
        this.mCountDownEnabled = mCountDownEnabled;
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }
}
