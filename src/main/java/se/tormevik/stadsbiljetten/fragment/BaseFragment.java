/*
 * Empty subclass of the support-library ListFragment; adds no behaviour.
 */
package se.tormevik.stadsbiljetten.fragment;

public class BaseFragment extends android.support.v4.app.ListFragment {
}
