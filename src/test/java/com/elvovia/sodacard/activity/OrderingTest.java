/*
 * Drives the ordering screens end to end under Robolectric, against the backend that
 * TestSupport.backend() prepares, with a member signed in before each test. Each test builds a
 * starting activity and clicks its views. It then follows the chain of started activities through
 * TestSupport.opened and started, idling the main looper so posted work and list layout run before
 * rows are read. The helpers build on each other: pick opens store 201's menu, open chooses a
 * category and an item, and placeOrder carries that item through checkout to the order detail. The
 * card tests instead go from a booking to the confirm step and the card form, and hand the form's
 * result back by hand.
 */
package com.elvovia.sodacard.activity;

import static com.elvovia.TestSupport.opened;
import static com.elvovia.sodacard.Member.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elvovia.TestSupport;
import com.elvovia.data.Item;
import com.elvovia.data.Order;
import com.elvovia.data.OrderItem;
import com.elvovia.manager.OrderManager;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;
import com.stripe.android.Stripe;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.stripe.android.model.Token;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    /**
     * One application instance for the test class, used to build the brand page intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts with the backend prepared and a member signed in, and the order and
        // card flows depend on both.
        TestSupport.backend();
        Member.signIn();
    }

    @Test
    public void theBrandPageOrderButtonOpensTheMenuOfItsPreorderStore() {
        // Brand 101 is passed as the brandId extra, and its order button leads to the menu of its
        // preorder store.
        Intent brand = new Intent(app, BrandDetailActivityV2.class).putExtra("brandId", 101L);
        BrandDetailActivityV2 page = Robolectric.buildActivity(BrandDetailActivityV2.class, brand).setup().get();
        View order = page.findViewById(R.id.inc_order);
        // Waits until the button is both clickable and visible, because a click before that finds
        // no listener.
        TestSupport.waitFor(() -> order.hasOnClickListeners() && order.getVisibility() == View.VISIBLE);
        order.performClick();
        OrderMenuActivity menu = opened(page, OrderMenuActivity.class);
        // The categories arrive asynchronously, and the idle then lets the grid bind and lay out
        // its children so getChildAt returns rows.
        TestSupport.waitFor(() -> menu.getCategories() != null);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = menu.findViewById(R.id.recycler);
        // This store's menu has two categories, and the first is Noodle Sets.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Noodle Sets", text(grid.getChildAt(0), R.id.tv_category));
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = menu.findViewById(R.id.list_main_items);
        // A sold-out item only shows a toast naming it, while the available one starts the option
        // screen with its Item in intent.main.item.
        click(items, "Fish Ball Noodles");
        assertEquals("Fish Ball Noodles sold out", ShadowToast.getTextOfLatestToast());
        click(items, "Wonton Noodles");
        Intent next = TestSupport.started(menu, OptionItemActivity.class);
        assertEquals("Wonton Noodles", ((Item) next.getSerializableExtra("intent.main.item")).getName());
    }

    @Test
    public void theChosenOptionsGoIntoTheCart() {
        OptionItemActivity options = pick("Noodle Sets", "Beef Brisket Noodles");
        // Choosing the same option twice counts it twice, which shows as x2 in the options row
        // checked below.
        choose("Chili Oil");
        choose("Chili Oil");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_right)).performClick();
        // the drink is required
        assertEquals(options.getString(R.string.pls_select_all_necessary_item), text(options, R.id.btn_next));
        // Until the required drink is picked, the next button shows the prompt text, and picking
        // Milk Tea satisfies it.
        choose("Milk Tea");
        ListView rows = options.findViewById(R.id.list_option_items);
        // Row 1 of the options list holds the doubled option with its count.
        assertEquals("Chili Oil x2", text(row(rows, 1), R.id.tv_item_name));

        // Next puts one OrderItem into the order held by OrderManager and opens checkout; that
        // line holds four Items, and the order totals 70.00, shown as $70.00.
        options.findViewById(R.id.btn_next).performClick();
        OrderItem line = OrderManager.getInstance().getOrder().getOrderItems().get(0);
        assertEquals(4, line.getItems().size());
        assertEquals(70.0, OrderManager.getInstance().getOrder().getTotal(), 0.001);
        assertEquals("$70.00", text(opened(options, CheckoutActivity.class), R.id.text_total));
    }

    @Test
    public void checkoutPlacesTheOrderAndTheDetailShowsIt() throws Exception {
        // Spring Rolls alone makes a 28.00 order.
        OrderDetailActivity detail = placeOrder("Snacks", "Spring Rolls");
        assertEquals("$28.00", text(detail, R.id.text_total));
        assertEquals("Spring Rolls", text(row(detail.findViewById(R.id.list_order_items), 0), R.id.text_name));
        // The expiry line must begin with the order_valid_til text.
        assertTrue(text(detail, R.id.text_order_expire).startsWith(detail.getString(R.string.order_valid_til)));
        // the QR code staff scan is the order's id
        ImageView qr = detail.findViewById(R.id.image_qr_code);
        // The QR image loads asynchronously through Glide, so the test waits until the view has a
        // drawable.
        TestSupport.waitFor(() -> qr.getDrawable() != null);
        Bitmap b = ((GlideBitmapDrawable) qr.getDrawable().getCurrent()).getBitmap();
        // Copies every pixel as an ARGB int so RGBLuminanceSource can binarize the bitmap and
        // MultiFormatReader can decode it; the decoded text must equal the id of the Order in
        // intent.order.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        assertEquals(((Order) detail.getIntent().getSerializableExtra("intent.order")).getId(), new MultiFormatReader()
                .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
    }

    @Test
    public void anEditedOrderIsPostedAgainUnderItsId() {
        OrderDetailActivity detail = placeOrder("Snacks", "Spring Rolls");
        // The id is read before editing so it can be compared with the id the edited order is
        // posted under.
        String id = ((Order) detail.getIntent().getSerializableExtra("intent.order")).getId();
        detail.findViewById(R.id.btn_edit).performClick();
        OrderMenuActivity menu = opened(detail, OrderMenuActivity.class);
        // The edit goes back through the menu and adds Fried Wontons, giving two lines and a total
        // of 60.00, so 32.00 is added to the 28.00 of Spring Rolls.
        OptionItemActivity options = open(menu, "Snacks", "Fried Wontons");
        options.findViewById(R.id.btn_next).performClick();
        CheckoutActivity checkout = opened(options, CheckoutActivity.class);
        checkout.findViewById(R.id.btn_place_order).performClick();
        // Placing the edited order starts the detail again, and its intent carries the edited
        // Order.
        Order edited = (Order) TestSupport.started(checkout, OrderDetailActivity.class).getSerializableExtra("intent.order");
        assertEquals(id, edited.getId());
        assertEquals(2, edited.getOrderItems().size());
        assertEquals(60.0, edited.getTotal(), 0.001);
    }

    @Test
    public void aDeletedOrderIsGoneAndASecondDeleteFindsNothing() {
        OrderDetailActivity detail = placeOrder("Snacks", "Spring Rolls");
        // A second detail screen on the same intent shows the same order, so once the first screen
        // deletes it, the second screen's delete finds nothing; both screens finish, and the last
        // toast reads Order not found.
        OrderDetailActivity again = Robolectric.buildActivity(OrderDetailActivity.class, detail.getIntent()).setup().get();
        detail.findViewById(R.id.btn_delete).performClick();
        TestSupport.waitFor(detail::isFinishing);
        again.findViewById(R.id.btn_delete).performClick();
        TestSupport.waitFor(again::isFinishing);
        assertEquals("Order not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theExpiryCheckOffersToOrderAgainOnceTheOrderIsGone() {
        OrderDetailActivity detail = placeOrder("Snacks", "Spring Rolls");
        // Another screen deletes the order and is then fully torn down, leaving only detail
        // showing the deleted order.
        ActivityController<OrderDetailActivity> other = Robolectric.buildActivity(OrderDetailActivity.class, detail.getIntent()).setup();
        other.get().findViewById(R.id.btn_delete).performClick();
        TestSupport.waitFor(other.get()::isFinishing);
        other.pause().stop().destroy();

        // Advances the main looper ten seconds so the detail's expiry check can run and find the
        // order gone; the wait then matches the alert by its message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        String expired = detail.getString(R.string.your_order_items_are_expired);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expired.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The positive button starts the menu of store 201, the store pick placed the order at,
        // passed as intent.store.id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent menu = TestSupport.started(detail, OrderMenuActivity.class);
        assertEquals(201L, menu.getLongExtra("intent.store.id", 0));
    }

    @Test
    public void aDeclinedCardShowsTheErrorAndTheConfirmStepShowsNoCard() {
        // Stripe.issuer is left null here, so saving the card ends in the generic error toast and
        // the form stays open.
        ConfirmPaymentActivity confirm = confirmStep();
        AddCreditCardActivity add = enterCard(confirm);
        TestSupport.waitFor(() -> add.getString(R.string.prompted_something_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        // Backing out of the form gives the confirm step a result with no card, so its card row
        // reads No card added.
        add.onBackPressed();
        assertEquals("No card added", cardBack(confirm, add));
    }

    @Test
    public void anApprovedCardIsRegisteredAndShownOnTheConfirmStep() {
        // Issues a token named from the card's last four digits, so 4242 4242 4242 4242 gives
        // tok_visa_4242; the finally clears the static issuer so it does not carry into later
        // tests.
        Stripe.issuer = card -> new Token("tok_visa_" + card.getLast4());
        try {
            ConfirmPaymentActivity confirm = confirmStep();
            assertEquals("Confirm payment", confirm.getSupportActionBar().getTitle());
            AddCreditCardActivity add = enterCard(confirm);
            // Getting a token lets the form finish, and its result on the confirm step shows Card
            // tok_visa_4242.
            TestSupport.waitFor(add::isFinishing);
            assertEquals("Card tok_visa_4242", cardBack(confirm, add));
        } finally {
            Stripe.issuer = null;
        }
    }

    // --- helpers -------------------------------------------------------------------------

    /** Opens store 201's menu as the store list does, then the item of a category. */
    private OptionItemActivity pick(String category, String item) {
        // A plain Activity serves as the launcher, as the store list would, so
        // OrderMenuActivity.start can be called for store 201.
        Activity storeList = Robolectric.buildActivity(Activity.class).setup().get();
        OrderMenuActivity.start(storeList, 201);
        return open(opened(storeList, OrderMenuActivity.class), category, item);
    }

    private OptionItemActivity open(OrderMenuActivity menu, String category, String item) {
        // Waits for the categories, then idles so the grid has child views to search.
        TestSupport.waitFor(() -> menu.getCategories() != null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = menu.findViewById(R.id.recycler);
        // Clicks every child whose category text matches, with no break; if none matches, nothing
        // fails until the item click below throws.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (category.equals(text(grid.getChildAt(i), R.id.tv_category))) grid.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(menu.findViewById(R.id.list_main_items), item);
        return opened(menu, OptionItemActivity.class);
    }

    private OrderDetailActivity placeOrder(String category, String item) {
        OptionItemActivity options = pick(category, item);
        // Takes the item with its default options straight to checkout and places the order.
        options.findViewById(R.id.btn_next).performClick();
        CheckoutActivity checkout = opened(options, CheckoutActivity.class);
        checkout.findViewById(R.id.btn_place_order).performClick();
        return opened(checkout, OrderDetailActivity.class);
    }

    /** The booking's finish button opens the confirm step. */
    private static ConfirmPaymentActivity confirmStep() {
        // Built with no extras; its finish button is what leads to ConfirmPaymentActivity.
        BookingDetailActivity booking = Robolectric.buildActivity(BookingDetailActivity.class).setup().get();
        booking.findViewById(R.id.tv_finish).performClick();
        return opened(booking, ConfirmPaymentActivity.class);
    }

    /** The confirm step's card row opens the card form, where a card is entered and saved. */
    private static AddCreditCardActivity enterCard(ConfirmPaymentActivity confirm) {
        confirm.findViewById(R.id.tv_confirm_payment_card).performClick();
        // The card row starts the form for a result, and the form is built from that same intent
        // so cardBack can return the result against it.
        Intent form = shadowOf(confirm).getNextStartedActivityForResult().intent;
        AddCreditCardActivity add = Robolectric.buildActivity(AddCreditCardActivity.class, form).setup().get();
        ((TextView) add.findViewById(R.id.et_card_no)).setText("4242 4242 4242 4242");
        ((TextView) add.findViewById(R.id.et_card_expiry_month)).setText("12/30");
        ((TextView) add.findViewById(R.id.et_card_security)).setText("123");
        // The caller waits on the outcome of the save, because the toast or the finish comes
        // later.
        add.findViewById(R.id.tv_save).performClick();
        return add;
    }

    /** Hands the card form's result back to the confirm step and reads its card row. */
    private static String cardBack(ConfirmPaymentActivity confirm, AddCreditCardActivity add) {
        // Activities built separately do not pass results to each other here, so the form's result
        // code and intent are handed to the confirm step through receiveResult.
        shadowOf(confirm).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        return text(confirm, R.id.tv_confirm_payment_card);
    }

    /** Clicks the row of the latest dialog's list that shows the name. */
    private static void choose(String name) {
        click(ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog), name);
    }

    private static void click(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are inflated fresh from the adapter rather than read from the ListView's
            // children, so rows that are off screen or not yet laid out are found too.
            View row = adapter.getView(i, null, list);
            if (name.equals(text(row, R.id.tv_item_name))) {
                // performItemClick fires the list's item listener as a tap would, and the idle
                // runs whatever that listener posts.
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Throwing here makes a missing row fail the test instead of passing silently.
        throw new AssertionError("no row " + name);
    }

    private static View row(ListView list, int i) {
        // A new view for position i from the adapter, so its text reflects the adapter's current
        // data even if the list has not been laid out.
        return list.getAdapter().getView(i, null, list);
    }

}
