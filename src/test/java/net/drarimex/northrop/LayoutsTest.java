/*
 * Inflates each layout with the app's theme and, for each (id, class) pair, checks that the view
 * exists and is an instance of that class. A failure message names the layout and id. The test
 * also checks the order of the bottom navigation tabs and the root type of spinner_item. Layouts
 * listed without pairs only have to inflate without throwing.
 */
package net.drarimex.northrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hbb20.CountryCodePicker;
import com.mivilin.rescuesdk.api.ext.CameraStreamView;

import net.drarimex.northrop.ui.NoDefaultSpinner;
import net.drarimex.northrop.ui.customviews.CustomWebView;
import net.drarimex.northrop.ui.weekcalendar.WeekCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every layout the code inflates holds the views the code looks up, with the types it casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Short aliases keep the pair lists readable; V accepts any view, so pairs with V check
     * presence only.
     */
    private static final Class<?> TV = TextView.class, ET = EditText.class, BT = Button.class, LL = LinearLayout.class,
            RL = RelativeLayout.class, V = View.class, TB = Toolbar.class;

    /**
     * The context is wrapped in AppTheme so that views which read theme attributes inflate as they
     * do in the app.
     */
    private final LayoutInflater inflater =
            LayoutInflater.from(new ContextThemeWrapper(App._instance, R.style.AppTheme));

    /** Inflates the layout and checks each (id, type) pair of ids. */
    private View check(int layout, Object... ids) {
        // The entry name goes into failure messages such as "activity_login/email_et missing".
        String name = App._instance.getResources().getResourceEntryName(layout);
        // Inflates with a null parent; only lookup and type matter here, not layout params.
        View root = inflater.inflate(layout, null);
        // ids must alternate id, class: an odd count throws at ids[i + 1], and swapped entries
        // fail their casts.
        for (int i = 0; i < ids.length; i += 2) {
            View view = root.findViewById((Integer) ids[i]);
            String id = name + "/" + App._instance.getResources().getResourceEntryName((Integer) ids[i]);
            assertNotNull(id + " missing", view);
            // isInstance lets a subclass of the expected type pass; the message names the class
            // actually found.
            assertTrue(id + " is a " + view.getClass().getName(), ((Class<?>) ids[i + 1]).isInstance(view));
        }
        // The root is returned so a caller can inspect it further, as the activity_main check does
        // with its menu.
        return root;
    }

    @Test
    public void everyLayoutHoldsTheViewsItsScreenLooksUp() {
        // No pairs: these layouts only have to inflate.
        check(R.layout.activity_base);
        check(R.layout.activity_splash_screen);
        check(R.layout.activity_login, R.id.email_et, ET, R.id.phone_et, ET, R.id.btn_login, BT,
                R.id.ccp, CountryCodePicker.class, R.id.ll_login_email, LL, R.id.rl_login_phone, RL,
                R.id.biometric_login_iv, ImageView.class, R.id.biometric_login_sw, Switch.class,
                R.id.shadow_fp_dialog_view, V, R.id.fingerprint_dialog_ll, LL, R.id.tv_privacy, TV,
                R.id.rl_faceid, V, R.id.rl_login_activity, V);
        check(R.layout.activity_password, R.id.password, ET);
        // The bottom bar is looked up again from the returned root to read its menu.
        Menu tabs = ((BottomNavigationView) check(R.layout.activity_main, R.id.bottomNavigationBar,
                BottomNavigationView.class, R.id.home_content, V).findViewById(R.id.bottomNavigationBar)).getMenu();
        // Tab positions 0, 1 and 2 must be contact, feedback and settings in that order.
        assertEquals(R.id.navigation_contact, tabs.getItem(0).getItemId());
        assertEquals(R.id.navigation_feedback, tabs.getItem(1).getItemId());
        assertEquals(R.id.navigation_settings, tabs.getItem(2).getItemId());
        check(R.layout.activity_notification_flash, R.id.scrollview_content, TV);
        check(R.layout.flash_top_bar, R.id.labelTopBar, TV);
        check(R.layout.activity_web_view, R.id.toolbar, TB, R.id.toolbar_title, TV, R.id.genwebview, CustomWebView.class);
        check(R.layout.dialog_auth_request, R.id.et_auth_user, ET, R.id.et_auth_password, ET);
        // Ids such as ccp and toolbar_title recur across layouts; each lookup searches only the
        // layout being checked.
        check(R.layout.activity_request_call, R.id.toolbar_title, TV, R.id.radioDefaultButton, RadioButton.class,
                R.id.radioOtherButton, RadioButton.class, R.id.request_mobile, TV, R.id.ccp, CountryCodePicker.class,
                R.id.otherNumber, ET, R.id.subject, NoDefaultSpinner.class, R.id.request_date, TV,
                R.id.request_time_from, TV, R.id.request_time_to, TV, R.id.frameSubject, V, R.id.layoutNumber, V,
                R.id.callMeAgain, TV, R.id.callMeBackIn, TV, R.id.and, TV, R.id.callMeAbout, TV, R.id.callMeBackAt, TV,
                R.id.weekCalendar, WeekCalendar.class, R.id.buttonOk, TV, R.id.buttonCancel, TV);
        check(R.layout.activity_select_timeslot, R.id.toolbar_title, TV, R.id.tv_callback_title, TV,
                R.id.lv_dates, ListView.class, R.id.btn_request_callback, BT);
        check(R.layout.select_callback_date_item, R.id.callback_item, RL, R.id.tv_date, TV, R.id.tv_time, TV,
                R.id.radioCheckedButton, RadioButton.class);
        check(R.layout.activity_history, R.id.toolbar, TB, R.id.toolbar_title, TV, R.id.listView, ListView.class,
                R.id.noHistory, TV);
        check(R.layout.history_row, R.id.history_icon, ImageView.class, R.id.history_cal, TV, R.id.history_time, TV,
                R.id.history_message, TV);
        check(R.layout.item_history_home, R.id.tv_hh_type, TV, R.id.tv_hh_date, TV, R.id.tv_hh_time, TV,
                R.id.iv_hh_image, ImageView.class);
        check(R.layout.activity_history_detail, R.id.toolbar, TB, R.id.toolbar_title, TV, R.id.ll_requested_on, LL,
                R.id.tv_requested_on, TV, R.id.tv_date_requested, TV, R.id.ll_buttons, LL, R.id.btn_history_edit, BT,
                R.id.btn_history_cancel, BT, R.id.tv_subject, TV, R.id.tv_location, TV, R.id.tv_date_info, TV,
                R.id.tv_time_info, TV, R.id.tv_phone_info, TV);
        check(R.layout.activity_select_lang_loc, R.id.langSpinner, Spinner.class, R.id.locationSpinner, Spinner.class,
                R.id.btn_lang_loc_ok, BT);
        check(R.layout.activity_select_techbar, R.id.toolbar, TB, R.id.toolbar_title, TV, R.id.rl_view_interact, RL,
                R.id.rl_new_appointment, RL, R.id.tv_view_interact, TV, R.id.tv_new_appointment, TV,
                R.id.tv_question, TV);
        check(R.layout.activity_video_support, R.id.rl_video_support, V, R.id.tv_video_title, TV, R.id.main_lt, LL,
                R.id.stream_lt, LL, R.id.stream_csv, CameraStreamView.class, R.id.pincode_title, TV,
                R.id.et_pin_1, ET, R.id.et_pin_2, ET, R.id.et_pin_3, ET, R.id.et_pin_4, ET, R.id.et_pin_5, ET,
                R.id.et_pin_6, ET, R.id.btn_submit, BT, R.id.tv_connection_status, TV,
                R.id.btn_connection_status, BT, R.id.btn_end_session, BT);
        check(R.layout.activity_view_all, R.id.toolbar_title, TV, R.id.wb_view_all, CustomWebView.class);
        check(R.layout.activity_call, R.id.toolbar_title, TV, R.id.call_title, TV,
                R.id.call_spinner, NoDefaultSpinner.class, R.id.btn_call_ok, BT, R.id.btn_call_cancel, BT);
        check(R.layout.activity_chat, R.id.toolbar_title, TV, R.id.tv_chat_about, TV,
                R.id.call_spinner, NoDefaultSpinner.class, R.id.btn_chat_ok, BT, R.id.btn_chat_cancel, BT);
        check(R.layout.activity_email, R.id.wb_email, CustomWebView.class);
        check(R.layout.fragment_contact, R.id.tv_contact_title, TV, R.id.ll_chat, LL, R.id.ll_support_call, LL,
                R.id.ll_call, LL);
        // Here plain WebView is enough, while the other web layouts require CustomWebView.
        check(R.layout.fragment_feedback, R.id.tv_feedback_title, TV, R.id.wb_feedback, WebView.class,
                R.id.wb_item, WebView.class);
        check(R.layout.fragment_news, R.id.tv_news_title, TV, R.id.tv_news_description, TV,
                R.id.wb_news, CustomWebView.class);
        check(R.layout.fragment_settings, R.id.btn_logout, BT, R.id.tv_app_version, TV, R.id.tv_fullname, TV,
                R.id.tv_email, TV, R.id.tv_phone, TV, R.id.tv_company, TV, R.id.tv_setting_title, TV,
                R.id.tv_languages_location_title, TV, R.id.tv_notification_settings_title, TV, R.id.tv_receivepush, TV,
                R.id.tv_feedback_title, TV, R.id.tv_provide_feedback, TV, R.id.tv_privacy_policy, TV,
                R.id.tv_privacy_policy_title, TV, R.id.tv_your_profile_title, TV, R.id.tv_info_locLang, TV,
                R.id.sp_settings_language, Spinner.class, R.id.sp_settings_location, Spinner.class,
                R.id.sw_notification_push, Switch.class, R.id.rl_privacy_policy_content, RL,
                R.id.rl_feedback_content, RL);
        // spinner_item is checked at its root, which must itself be a TextView rather than contain
        // one.
        assertTrue(inflater.inflate(R.layout.spinner_item, null) instanceof TextView);
    }
}
