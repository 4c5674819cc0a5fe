/*
 * Backs a ViewPager2 with a list of fragments that the caller builds; the page count is the list's
 * size, and page n shows item n.
 */
package uk.co.norlatix.barcodearchitect.barcodepager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.lifecycle.Lifecycle;

import java.util.List;

/**
 * Pages over a fixed list of fragments. createFragment returns the list's fragment, so it also
 * serves as a plain look-up of a page's fragment.
 */
public class BarcodePagerAdapter extends FragmentStateAdapter {
	private final List<Fragment> fragments;

	public BarcodePagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle,
			List<Fragment> fragments) {
		super(fragmentManager, lifecycle);
		// The list is kept, not copied, so later changes to the caller's list change getItemCount.
		this.fragments = fragments;
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		// The same instance is returned on every call; a position outside the list throws
		// IndexOutOfBoundsException.
		return fragments.get(position);
	}

	@Override
	public int getItemCount() {
		return fragments.size();
	}
}
