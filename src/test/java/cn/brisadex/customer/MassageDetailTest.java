/*
 * Robolectric tests of the technician detail screen as opened from the home screen for massage 1.
 * Each test gets a fresh backend server and a logged-in customer, and setUp waits until the
 * product list has loaded. The tests then check the header texts, toggle the favourite and price
 * an order in its popup. They also follow the share dialog and the links to the time, certificate
 * and comment screens. The helpers text, tap, next and row come from the static import of
 * ProductInfoTest.
 */
package cn.brisadex.customer;

import static cn.brisadex.customer.ProductInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import backend.BackendServer;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.ui.*;
import cn.brisadex.customer.utils.AppMgr;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Technician detail, with the certificate grid and comment list as this screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class MassageDetailTest {

    /**
     * Started in each setUp and stopped in tearDown, so no test sees another test's server state.
     */
    private BackendServer server;
    private MassageDetailActivity detail;
    private AdapterView<?> products;

    @Before
    public void setUp() throws Exception {
        // Empties the app's activity stack so activities built by an earlier test do not stay on
        // it.
        AppMgr.getActivitiesStack().clear();
        server = Backend.start();
        Backend.logIn(server, "13800138000");
        detail = Robolectric.buildActivity(MassageDetailActivity.class, ProductInfoTest.openFromHome(true, 1))
                .setup().get();
        products = (AdapterView<?>) detail.findViewById(R.id.product_list_lv);
        // The test fails unless idleUntil reports the count reached. Six rows means the header
        // sits at position 0 and the products at positions 1 to 5.
        assertTrue(Backend.idleUntil(() -> products.getCount() == 6)); // the header and five products
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The view id in a window other than the activity's own: the order popup. */
    static View popupView(Activity activity, int id) {
        // The shadow's getViews lists every window root added through this window manager, popup
        // windows included.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View root : windows.getViews()) {
            // The activity's decor view is skipped so the same id on the main screen is not
            // returned. The first other root that holds the id wins.
            if (root != activity.getWindow().getDecorView() && root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        // Throwing fails the test at once instead of handing null to the caller.
        throw new AssertionError("no popup holds " + id);
    }

    private String popupText(int id) {
        return text(popupView(detail, id), id);
    }

    @Test
    public void headerAndFavouriteOnOff() throws Exception {
        assertEquals("王建国", text(detail, R.id.tv_name));
        assertEquals("46单", text(detail, R.id.tv_count));
        assertEquals("等级:高级推拿师", text(detail, R.id.tv_grade));
        assertEquals("全部评价(2)", text(detail, R.id.tv_c_count));
        assertEquals("91%好评率", text(detail, R.id.tv_appraise));
        assertEquals("4.7", text(detail, R.id.tv_communicate));
        assertEquals("0.44", text(detail, R.id.tv_distance));
        // Position 5 is the last of the five products, because position 0 is the header.
        assertEquals("推拿疗程套餐", ((Product) products.getItemAtPosition(5)).getName());

        CheckBox favourite = (CheckBox) detail.findViewById(R.id.cb_collection);
        // The surrounding row is clicked, not the CheckBox. Each click waits for its toast before
        // the check state is read, so the second click is known to undo the first.
        detail.findViewById(R.id.ln_collect).performClick();
        assertTrue(Backend.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(favourite.isChecked());
        detail.findViewById(R.id.ln_collect).performClick();
        assertTrue(Backend.idleUntil(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(!favourite.isChecked());
    }

    @Test
    public void orderPopupOpensAddressInputAndShare() throws Exception {
        tap(products, 5);
        // The popup opens at a count of 5, so the total is 118 × 5 = 590.
        assertEquals("118.0元", popupText(R.id.tv_price));
        assertEquals("590.0元", popupText(R.id.tv_totoal_price));
        popupView(detail, R.id.numberpicker_decrement_btn).performClick(); // the minimum, 5, holds
        popupView(detail, R.id.numberpicker_increment_btn).performClick();
        // After the increment the count is 6, so 118 × 6 = 708. The duration of 360 is 60 minutes
        // per unit.
        assertEquals("708.0元", popupText(R.id.tv_totoal_price));
        assertEquals("360分钟", popupText(R.id.tv_durtation));
        popupView(detail, R.id.btn_place).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only newer
        // starts.
        Intent order = shadowOf(detail).getNextStartedActivity();
        assertEquals(6, order.getIntExtra("count", -1));
        assertEquals(5, ((Product) order.getSerializableExtra("product")).getId().intValue());
        assertEquals(1, ((Massage) order.getSerializableExtra("massage")).getId().intValue());

        detail.findViewById(R.id.massage_share_btn).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("点赞，强烈推荐此推拿师！", shadowOf(share).getMessage().toString());
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result is not checked here, unlike the other idleUntil calls.
        Backend.idleUntil(() -> true);
        // The share stand-in shares nothing, so no success shows.
        assertNotEquals("分享完成", ShadowToast.getTextOfLatestToast());
        // The service looked up under the same descriptor string exposes the content that the
        // screen set before sharing.
        UMSocialService shared = UMServiceFactory.getUMSocialService("com.umeng.share");
        assertEquals("王建国-高级推拿师", shared.getShareContent());
        // The shared link ends with the id of the massage this screen was opened for.
        assertTrue(shared.getShareMedia().get(0).getTargetUrl().endsWith("rubberDetail.html?id=1"));
    }

    @Test
    public void slotsCertificatesAndComments() throws Exception {
        detail.findViewById(R.id.tv_time).performClick();
        assertEquals(OrderTimePickActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        detail.findViewById(R.id.tv_message).performClick();
        // Robolectric does not launch the started activity itself, so next builds it from the
        // recorded intent.
        CertificationActivity certs = next(detail, CertificationActivity.class);
        final AdapterView<?> certGrid = (AdapterView<?>) certs.findViewById(R.id.gridview);
        // Row 1 is the second of the two certificates.
        assertTrue(Backend.idleUntil(() -> certGrid.getCount() == 2));
        assertEquals("中医推拿专项培训结业证书", text(row(certGrid, 1), R.id.certificate_name_tv));

        detail.findViewById(R.id.tv_appraise).performClick();
        AllCommentActivity all = next(detail, AllCommentActivity.class);
        final AdapterView<?> comments = (AdapterView<?>) all.findViewById(R.id.comment_list_lv);
        // Two comments match the header count asserted as 全部评价(2).
        assertTrue(Backend.idleUntil(() -> comments.getCount() == 2));
        assertEquals("准时上门，力度刚好，下次还约。", text(row(comments, 0), R.id.comment_content_tv));
    }
}
