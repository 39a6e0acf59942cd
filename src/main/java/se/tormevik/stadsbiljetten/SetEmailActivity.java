/*
 * Hosts a SetEmailFragment in the fragment container and adds an accept action to the toolbar
 * menu; when that action is chosen, it asks the same fragment to validate and then save the
 * address. The accept item starts hidden, and callers show it through setAcceptVisible once the
 * menu exists. Opening a transaction detail swaps the container content and pushes it on the back
 * stack, so Back returns to the email form.
 */
package se.tormevik.stadsbiljetten;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import se.tormevik.stadsbiljetten.fragment.DetailFragment;
import se.tormevik.stadsbiljetten.fragment.SetEmailFragment;
import se.tormevik.stadsbiljetten.model.Transaction;

/**
 * Set email address
 */

public class SetEmailActivity extends TabbedActivity implements SetEmailFragment.SetEmailListener{

    /**
     * Kept so onOptionsItemSelected talks to the same fragment instance that onCreate added.
     */
    private SetEmailFragment emailFragment;
    /**
     * Null until onCreateOptionsMenu runs, and setAcceptVisible ignores calls made before then.
     */
    private MenuItem acceptMenuItem = null;

    @Override
    public void showDetailFragment(Transaction transaction) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.fragment_container, DetailFragment.newInstance(transaction), "");
        // The back stack entry lets Back return to the email form instead of leaving the activity.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void setAcceptVisible(boolean visible) {
        if (acceptMenuItem!= null) {
            acceptMenuItem.setVisible(visible);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_email_activity);

        emailFragment = SetEmailFragment.newInstance(false);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, emailFragment).commit();

        setupToolbar(R.string.set_email_title);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a repeated menu build from adding the inflated items twice.
        menu.clear();

        getMenuInflater().inflate(R.menu.register_menu, menu);

        // The register menu's next item is reused as the accept item and given its own title.
        acceptMenuItem = menu.findItem(R.id.ic_register_next);
        acceptMenuItem.setTitle(R.string.set_email_accept_text);
        setAcceptVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        // An identity check works because acceptMenuItem is the instance taken from this menu.
        if (item == acceptMenuItem) {
            if (emailFragment.validate()) {
                String newEmail = emailFragment.getEmail();
                // The address is saved only when the fragment validates it and it is non-empty
                // after trimming, so a whitespace-only value is not saved. The event counts as
                // handled either way.
                if (newEmail != null &&
                        !TextUtils.isEmpty(newEmail.trim())) {
                    emailFragment.saveEmail();
                }
            }
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
