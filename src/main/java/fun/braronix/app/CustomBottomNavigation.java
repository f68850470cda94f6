/*
 * A five-item bottom navigation bar built by inflating a layout into this LinearLayout and wiring
 * the items to one shared selection routine. Construction inflates the views and caches the
 * container, icon and label of each item, then attaches click handlers. A tap highlights the
 * tapped item through selectItem and then reports its id to the registered listener. Highlighting
 * always clears every item first, so at most one item shows as selected. When the view is built, a
 * deferred call selects the home item without notifying the listener.
 */
package fun.braronix.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomBottomNavigation extends LinearLayout {

    /**
     * Receives one of the five nav_* ids after a tap has already updated the highlight.
     */
    public interface OnNavigationItemSelectedListener {
        void onNavigationItemSelected(int itemId);
    }

    // 导航项容器和视图
    private LinearLayout navHomeContainer, navCloudContainer, navFilesContainer, 
                        navFeaturesContainer, navProfileContainer;
    
    private ImageView navHomeIcon, navCloudIcon, navFilesIcon, navFeaturesIcon, navProfileIcon;
    private TextView navHomeText, navCloudText, navFilesText, navFeaturesText, navProfileText;
    
    // 选中监听器
    private OnNavigationItemSelectedListener listener;
    
    public CustomBottomNavigation(Context context) {
        super(context);
        init(context);
    }
    
    public CustomBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public CustomBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    /**
     * All three constructors run this, so every field below is set before any public method can be
     * used. The inflate call attaches the layout to this view, which lets findViewById here find
     * the child ids. The home selection is posted to the message queue rather than run at once, so
     * it takes effect after the constructor returns. A selectItem call made before that queued
     * task runs is overridden back to home.
     */
    private void init(Context context) {
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.custom_bottom_navigation, this, true);
        
        // 初始化导航项容器
        navHomeContainer = findViewById(R.id.nav_home_container);
        navCloudContainer = findViewById(R.id.nav_cloud_container);
        navFilesContainer = findViewById(R.id.nav_files_container);
        navFeaturesContainer = findViewById(R.id.nav_features_container);
        navProfileContainer = findViewById(R.id.nav_profile_container);
        
        // 初始化图标和文本视图
        navHomeIcon = findViewById(R.id.nav_home_icon);
        navCloudIcon = findViewById(R.id.nav_cloud_icon);
        navFilesIcon = findViewById(R.id.nav_files_icon);
        navFeaturesIcon = findViewById(R.id.nav_features_icon);
        navProfileIcon = findViewById(R.id.nav_profile_icon);
        
        navHomeText = findViewById(R.id.nav_home_text);
        navCloudText = findViewById(R.id.nav_cloud_text);
        navFilesText = findViewById(R.id.nav_files_text);
        navFeaturesText = findViewById(R.id.nav_features_text);
        navProfileText = findViewById(R.id.nav_profile_text);
        
        // 设置图标选择器
        navHomeIcon.setImageResource(R.drawable.nav_home_selector);
        navCloudIcon.setImageResource(R.drawable.nav_cloud_selector);
        navFilesIcon.setImageResource(R.drawable.nav_files_selector);
        navFeaturesIcon.setImageResource(R.drawable.nav_features_selector);
        navProfileIcon.setImageResource(R.drawable.nav_profile_selector);
        
        // 设置点击监听器
        setListeners();
        
        // 默认选中首页
        post(() -> selectItem(R.id.nav_home));
    }
    
    /**
     * Each handler updates the highlight before calling the listener, so the bar already shows the
     * new item when the callback runs. Taps are ignored silently while no listener is set.
     */
    private void setListeners() {
        navHomeContainer.setOnClickListener(v -> {
            selectItem(R.id.nav_home);
            if (listener != null) listener.onNavigationItemSelected(R.id.nav_home);
        });
        
        navCloudContainer.setOnClickListener(v -> {
            selectItem(R.id.nav_cloud);
            if (listener != null) listener.onNavigationItemSelected(R.id.nav_cloud);
        });
        
        navFilesContainer.setOnClickListener(v -> {
            selectItem(R.id.nav_files);
            if (listener != null) listener.onNavigationItemSelected(R.id.nav_files);
        });
        
        navFeaturesContainer.setOnClickListener(v -> {
            selectItem(R.id.nav_features);
            if (listener != null) listener.onNavigationItemSelected(R.id.nav_features);
        });
        
        navProfileContainer.setOnClickListener(v -> {
            selectItem(R.id.nav_profile);
            if (listener != null) listener.onNavigationItemSelected(R.id.nav_profile);
        });
    }
    
    /**
     * Holds a single listener; a later call replaces it, and passing null stops callbacks.
     */
    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }
    
    /**
     * Unlike a tap, this never notifies the listener, so code can change the highlight without
     * triggering navigation. For example, selectItem(R.id.nav_files) clears all five items, then
     * marks the files icon selected and colours its label. An id that matches none of the five
     * items leaves all of them unselected.
     */
    public void selectItem(int itemId) {
        // 重置所有选中状态
        resetItems();
        
        // 设置选中项
        if (itemId == R.id.nav_home) {
            navHomeIcon.setSelected(true);
            navHomeText.setTextColor(getResources().getColor(R.color.bottom_nav_selected));
        } else if (itemId == R.id.nav_cloud) {
            navCloudIcon.setSelected(true);
            navCloudText.setTextColor(getResources().getColor(R.color.bottom_nav_selected));
        } else if (itemId == R.id.nav_files) {
            navFilesIcon.setSelected(true);
            navFilesText.setTextColor(getResources().getColor(R.color.bottom_nav_selected));
        } else if (itemId == R.id.nav_features) {
            navFeaturesIcon.setSelected(true);
            navFeaturesText.setTextColor(getResources().getColor(R.color.bottom_nav_selected));
        } else if (itemId == R.id.nav_profile) {
            navProfileIcon.setSelected(true);
            navProfileText.setTextColor(getResources().getColor(R.color.bottom_nav_selected));
        }
    }
    
    /**
     * Runs before each selection so that the item selected earlier does not stay highlighted next
     * to the new one.
     */
    private void resetItems() {
        // 重置所有图标状态
        navHomeIcon.setSelected(false);
        navCloudIcon.setSelected(false);
        navFilesIcon.setSelected(false);
        navFeaturesIcon.setSelected(false);
        navProfileIcon.setSelected(false);
        
        // 重置所有文本颜色
        navHomeText.setTextColor(getResources().getColor(R.color.bottom_nav_unselected));
        navCloudText.setTextColor(getResources().getColor(R.color.bottom_nav_unselected));
        navFilesText.setTextColor(getResources().getColor(R.color.bottom_nav_unselected));
        navFeaturesText.setTextColor(getResources().getColor(R.color.bottom_nav_unselected));
        navProfileText.setTextColor(getResources().getColor(R.color.bottom_nav_unselected));
    }
}
