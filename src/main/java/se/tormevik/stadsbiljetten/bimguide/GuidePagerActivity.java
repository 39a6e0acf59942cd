/*
 * Runs the onboarding guide as a ViewPager of full-image pages with one button whose label depends
 * on the page. onCreate picks the page list from the intent extra before setting the adapter,
 * because both the adapter and the last-page test read the pages field. Each page change relabels
 * the button. Pressing it finishes the activity and reports a skip to analytics only when the
 * pager is not on its last page.
 */
package se.tormevik.stadsbiljetten.bimguide;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TabbedActivity;
import se.tormevik.stadsbiljetten.migration.AnalyticsTracker;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;

/**
 * Onboarding guide: one picture per page and a button that skips or closes it. With the
 * "showMiniGuide" extra only the payment settings page is shown, and it is marked as shown.
 */
public class GuidePagerActivity extends TabbedActivity {

    private static final int[] GUIDE_PAGES = {
            R.drawable.onboarding_choose_town,
            R.drawable.onboarding_step_quick_and_advanced,
            R.drawable.onboarding_step_credit_card,
            R.drawable.onboarding_archive,
            R.drawable.onboarding_ticket_archive
    };

    private static final int[] MINI_GUIDE_PAGES = {
            R.drawable.mini_guide_payment_settings
    };

    private int[] pages;
    private ViewPager pager;
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_pager_activity);

        final boolean miniGuide = getIntent().getBooleanExtra("showMiniGuide", false);
        // The mini guide is marked as shown as soon as it is created, not when it is closed.
        pages = miniGuide ? MINI_GUIDE_PAGES : GUIDE_PAGES;
        if (miniGuide) {
            PreferenceStore.markMiniGuideShown(this);
        }

        pager = (ViewPager) findViewById(R.id.guide_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Each page is a plain ImageView built on demand and returned as its own key object.
            // isViewFromObject compares that key by identity, and destroyItem removes it from the
            // container.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(GuidePagerActivity.this);
                page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                page.setImageResource(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Relabels the button on every page change, whether the page was reached by swiping or in
        // code.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCloseButton();
            }
        });

        closeButton = (Button) findViewById(R.id.guide_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving before the last page counts as skipping the guide.
                if (!isOnLastPage()) {
                    AnalyticsTracker.sendOnboardingSkipped(GuidePagerActivity.this);
                }
                finish();
            }
        });
        // Sets the first label before any page change. With the one-page mini guide, position 0 is
        // already the last page (0 == 1 - 1), so the button reads close from the start.
        updateCloseButton();
    }

    private boolean isOnLastPage() {
        return pager.getCurrentItem() == pages.length - 1;
    }

    private void updateCloseButton() {
        // This only changes the label; the click handler checks the position again when pressed.
        closeButton.setText(isOnLastPage() ? R.string.guide_close : R.string.guide_skip);
    }
}
