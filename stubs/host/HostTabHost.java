// Part of the host stand-in, not the app: Robolectric's TabActivity hands out a TabHost that is
// not in the layout and keeps each tab's indicator in the host itself. This shadow lets the
// layout's TabWidget hold the indicators side by side with equal widths, makes a tap on an
// indicator select its tab (which calls the app's OnTabChangeListener), and makes setup() a no-op
// on that TabHost, so the app's tab screens run; a tab's content is still started by the driver
// with its TabSpec's intent.
package host;

import android.app.LocalActivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class HostTabHost extends ShadowTabHost {

	@RealObject
	private TabHost tabHost;

	/**
	 * The real TabHost.setup() looks up its TabWidget and content frame by their android ids and
	 * throws when either is missing. This shadow looks up nothing.
	 */
	@Implementation
	protected void setup() {
	}

	@Implementation
	protected void setup(LocalActivityManager activityGroup) {
	}

	@Override
	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
		TabWidget tabWidget = getTabWidget();
		if (indicator != null && tabWidget != null) {
			tabHost.removeView(indicator);
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			tabWidget.addView(indicator);
			int index = tabWidget.getTabCount() - 1;
			indicator.setOnClickListener(v -> tabHost.setCurrentTab(index));
		}
	}
}
