/*
 * Stand-in for the support-v13 FragmentTabHost, which no registry serves. Written from the app's
 * calls (LiveContainerFragment from XML, FriendsContainerFragment in code): a TabHost whose tabs
 * are android.app.Fragment classes; the chosen tab's fragment is shown in the container, the
 * others are detached. Built in code, it makes its own tab bar and container.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;
import java.util.Map;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
    private final Map<String, Bundle> arguments = new HashMap<String, Bundle>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private Fragment current;

    public FragmentTabHost(Context context) {
        super(context, null);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        if (findViewById(android.R.id.tabs) == null) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TabWidget tabs = new TabWidget(context);
            tabs.setId(android.R.id.tabs);
            column.addView(tabs, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            FrameLayout tabContent = new FrameLayout(context);
            tabContent.setId(android.R.id.tabcontent);
            column.addView(tabContent, new LinearLayout.LayoutParams(0, 0));
            FrameLayout container = new FrameLayout(context);
            container.setId(containerId);
            column.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        super.setup();
        setOnTabChangedListener(this);
    }

    public void addTab(TabSpec spec, Class<?> fragmentClass, Bundle args) {
        spec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View empty = new View(context);
                empty.setMinimumWidth(0);
                empty.setMinimumHeight(0);
                return empty;
            }
        });
        classes.put(spec.getTag(), fragmentClass);
        arguments.put(spec.getTag(), args);
        addTab(spec);
        if (classes.size() == 1) {
            // Shows the first tab where the TabHost does not choose it by itself.
            setCurrentTab(0);
        }
    }

    @Override
    public void onTabChanged(String tag) {
        // Unlike the support library's FragmentTabHost, which skips tab changes until the host is
        // attached to a window and then builds the current tab's transaction itself, this stub
        // begins and commits a transaction on every change, attached or not.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (current != null) {
            transaction.detach(current);
        }
        current = fragmentManager.findFragmentByTag(tag);
        if (current == null) {
            current = Fragment.instantiate(context, classes.get(tag).getName(), arguments.get(tag));
            transaction.add(containerId, current, tag);
        } else {
            transaction.attach(current);
        }
        transaction.commit();
    }
}
