/*
 * Drives the library screens of WhiteLabelActivity under Robolectric, with products put straight
 * into the ApplicationManager's product store. Helpers start the activity, switch tabs by clicking
 * the tab button with matching text, and wait by repeatedly sleeping and idling the main looper.
 * Tests cover which issue ids each list shows and category tabs loaded from a local
 * ServicePlusServer. They also cover purchase events on EventBus, IntegerIssueAdapter filtering,
 * the empty text under search, and the archive's delete flow. setUp empties the shared product set
 * and tearDown destroys any started activity, so tests do not see each other's products or
 * screens.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.FragmentTags;
import com.alvavex.svenbenny.applib.audio.AudioPlayerFragment;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.ApplicationManager;
import com.alvavex.svenbenny.whitelabelapplication.MessengerService;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IntegerIssueAdapter;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import org.apache.commons.io.FileUtils;
import stub.serviceplus.ServicePlusServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A singleton whose productStore outlives a single test, hence the clearing in setUp.
	 */
	private final ApplicationManager manager = ApplicationManager.getInstance();
	private ActivityController<WhiteLabelActivity> controller;
	/**
	 * Filled by onEvent only while a test has registered this instance on the bus.
	 */
	private final List<ProductPurchasedEvent> purchases = new ArrayList<ProductPurchasedEvent>();

	@Before
	public void setUp() {
		// The services are not bound here; the screens read the product store directly.
		for (final Class<?> service : new Class<?>[] {FulfillmentService.class, MIBDownloadService.class, MessengerService.class}) {
			// Robolectric then answers bindService for these components with false, so no
			// connection is made.
			shadowOf(this.app).declareComponentUnbindable(new ComponentName(this.app, service));
		}
		// Drops products that an earlier test added to the singleton's store.
		this.manager.productStore.productSet.clear();
	}

	@After
	public void tearDown() {
		// Null when a test never started the activity, as in the adapter-only filter test.
		if (this.controller != null) {
			this.controller.pause().stop().destroy();
		}
	}

	/**
	 * Builds an available product titled "Issue <id>" and adds it to the store before any screen
	 * starts. In these tests state 0 is a plain issue, and state 4 is what the Subscriptions list
	 * is expected to show.
	 */
	private ProductInfo product(final long id, final boolean downloaded, final int state) {
		final ProductInfo product = new ProductInfo(this.app);
		product.id = id;
		product.title = "Issue " + id;
		product.downloaded = downloaded;
		product.state = state;
		product.available = true;
		this.manager.productStore.productSet.add(product);
		return product;
	}

	private static void idle() throws InterruptedException {
		// Filtering runs on a worker thread and publishes on the main looper.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private LibraryFragment start() throws InterruptedException {
		// setup() takes the activity through create, start and resume. The library fragment is
		// then looked up by tag after idling.
		this.controller = Robolectric.buildActivity(WhiteLabelActivity.class).setup();
		idle();
		return (LibraryFragment) this.fm().findFragmentByTag(LibraryFragment.TAG);
	}

	private FragmentManager fm() {
		return this.controller.get().getSupportFragmentManager();
	}

	private void tab(final LibraryFragment library, final String text) throws InterruptedException {
		final ViewGroup tabs = library.getView().findViewById(R.id.library_tabs);
		// Clicks every child whose label equals text; with no match, nothing is clicked but the
		// idle still runs. Each child is assumed to be a Button.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (((Button) tabs.getChildAt(i)).getText().toString().equals(text)) {
				tabs.getChildAt(i).performClick();
			}
		}
		idle();
	}

	/** Starts the library, waits for the category tabs from the backend and opens Recipes. */
	private LibraryFragment openRecipes() throws InterruptedException {
		final LibraryFragment library = this.start();
		final ViewGroup tabs = library.getView().findViewById(R.id.library_tabs);
		// Idles up to 50 times until at least 6 tabs exist, then goes on either way. A backend
		// that never answers makes the Recipes click find nothing.
		for (int i = 0; i < 50 && tabs.getChildCount() < 6; i++) {
			idle();
		}
		this.tab(library, "Recipes");
		return library;
	}

	private static BaseLibraryFragment<?> list(final LibraryFragment library) {
		// The child in library_content is replaced when a tab is switched, so callers fetch it
		// again after tab().
		return (BaseLibraryFragment<?>) library.getChildFragmentManager().findFragmentById(R.id.library_content);
	}

	/**
	 * Each adapter row holds several products, which are flattened in row order. For example, rows
	 * [1, 2] and [3] give [1, 2, 3].
	 */
	private static List<Long> shown(final BaseIssueAdapter<?> adapter) {
		final List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < adapter.getCount(); i++) {
			for (final ProductInfo product : adapter.getItem(i)) {
				ids.add(product.id);
			}
		}
		return ids;
	}

	private static void assertShown(final BaseIssueAdapter<?> adapter, final Long... expected) throws InterruptedException {
		// Waits for the filter's result, which arrives through the main looper.
		for (int i = 0; i < 100 && !shown(adapter).equals(Arrays.asList(expected)); i++) {
			idle();
		}
		assertEquals(Arrays.asList(expected), shown(adapter));
	}

	@Test
	public void libraryListsFollowTheStore() throws Exception {
		this.product(1, true, 0);
		final ProductInfo later = this.product(2, false, 0);
		this.product(3, false, 4);
		final LibraryFragment library = this.start();

		BaseLibraryFragment<?> list = list(library);
		assertTrue(list instanceof IssueLibraryFragment);
		// At first only the downloaded issue 1 is listed.
		assertShown(list.adapter, 1L);
		final View cell = ((ViewGroup) list.listView.getAdapter().getView(0, null, list.listView)).getChildAt(0);
		assertEquals("Issue 1", ((TextView) cell.findViewById(R.id.issue_title)).getText().toString());

		// Changing status and saving must add issue 2 to the open list without restarting the
		// screen.
		later.setStatus(3);
		this.manager.productStore.save();
		assertShown(list.adapter, 1L, 2L);

		// Switching tabs swaps the child fragment, so the list is fetched again.
		this.tab(library, "Subscriptions");
		list = list(library);
		assertTrue(list instanceof SubIssueLibraryFragment);
		assertShown(list.adapter, 3L);
	}

	@Test
	public void categoryListIsKeptAcrossRecreation() throws Exception {
		this.product(101, false, 0);
		this.product(102, true, 0);
		this.product(103, true, 0);
		// Uses fixed port 18089 together with a created, not bound, FulfillmentService.
		// openRecipes waits for the category tabs the test expects them to yield.
		final ServicePlusServer server = ServicePlusServer.start(18089);
		final ServiceController<FulfillmentService> service = Robolectric.buildService(FulfillmentService.class).create();
		try {
			LibraryFragment library = this.openRecipes();
			assertShown(list(library).adapter, 101L, 102L);

			// Recreation rebuilds the activity and its fragments, so the old LibraryFragment
			// reference is stale and is fetched again by tag.
			this.controller.recreate();
			idle();
			library = (LibraryFragment) this.fm().findFragmentByTag(LibraryFragment.TAG);
			final CategoryLibraryFragment list = (CategoryLibraryFragment) list(library);
			// The restored category fragment must keep Recipes and its ids without the tab being
			// clicked again.
			assertEquals("Recipes", list.category.getName());
			assertShown(list.adapter, 101L, 102L);
		} finally {
			// Stopping the server frees port 18089 for the next test that starts one.
			service.destroy();
			server.stop();
		}
	}

	public void onEvent(final ProductPurchasedEvent event) {
		this.purchases.add(event);
	}

	/**
	 * Renders each row afresh with a null convertView and clicks every cell whose title matches.
	 * This relies on getView attaching the click handling.
	 */
	private static void tapCell(final BaseLibraryFragment<?> list, final String title) {
		for (int row = 0; row < list.adapter.getCount(); row++) {
			final ViewGroup cells = (ViewGroup) list.listView.getAdapter().getView(row, null, list.listView);
			for (int i = 0; i < cells.getChildCount(); i++) {
				if (title.equals(((TextView) cells.getChildAt(i).findViewById(R.id.issue_title)).getText().toString())) {
					cells.getChildAt(i).performClick();
				}
			}
		}
	}

	@Test
	public void tappingAnIssueBuysItOrOffersItsDownload() throws Exception {
		// Issue 101 has a SKU and no entitlement. Issue 102 is entitled, with state 1.
		final ProductInfo paid = this.product(101, false, 0);
		paid.sku = "mag.issue.101";
		this.product(102, false, 1).entitled = true;
		final ServicePlusServer server = ServicePlusServer.start(18089);
		final ServiceController<FulfillmentService> service = Robolectric.buildService(FulfillmentService.class).create();
		EventBus.getDefault().register(this);
		try {
			final LibraryFragment library = this.openRecipes();
			assertShown(list(library).adapter, 101L, 102L);

			// The unpaid store stand-in answers the purchase as failed.
			tapCell(list(library), "Issue 101");
			// Result 1 is the code GooglePlayBilling passes to onPurchaseFinished for every
			// purchase.
			assertEquals(1, this.purchases.size());
			assertSame(paid, this.purchases.get(0).product);
			assertEquals(1, this.purchases.get(0).result);
			assertFalse(paid.entitled);

			// An entitled issue is offered for download, not bought.
			tapCell(list(library), "Issue 102");
			idle();
			// Still one event, so tapping the entitled issue bought nothing and showed an
			// AlertDialog instead.
			assertEquals(1, this.purchases.size());
			assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		} finally {
			EventBus.getDefault().unregister(this);
			service.destroy();
			server.stop();
		}
	}

	@Test
	public void issueFilterKeepsTheIssuesOfEachId() throws Exception {
		final ProductInfo downloaded = this.product(1, true, 0);
		downloaded.type = 1;
		final ProductInfo subscribed = this.product(2, false, 4);
		subscribed.type = 1;
		this.product(3, false, 0).available = false;
		this.product(4, true, 0);
		// The adapter is built directly on a copy of the store's set, so no activity is involved.
		final IntegerIssueAdapter adapter = new IntegerIssueAdapter(this.app, new ConcurrentSkipListSet<ProductInfo>(this.manager.productStore.productSet));

		// Row 0 only pads the array so that expected[id] lines up with filter ids 1 to 5. For
		// example, filter(1) must give 1 and 4, and filter(5) must give all four, including the
		// unavailable issue 3.
		final Long[][] expected = {{}, {1L, 4L}, {2L, 3L}, {2L}, {2L, 4L}, {1L, 2L, 3L, 4L}};
		for (int id = 1; id <= 5; id++) {
			adapter.getDataFilter().filter(id);
			assertShown(adapter, expected[id]);
		}

		// An emptied adapter shows nothing after the next filter.
		adapter.clear();
		adapter.getDataFilter().filter(1);
		// With no ids given, assertShown waits for an empty list.
		assertShown(adapter);
	}

	@Test
	public void emptyTextFollowsTheSearchState() throws Exception {
		final LibraryFragment library = this.start();
		final TextView empty = library.getView().findViewById(R.id.empty_view_text);
		// With an empty store, the empty view shows the plain text.
		assertEquals("No issues yet.", empty.getText().toString());

		// Clicking Search opens the search; the second click, before the last assertion, closes
		// it.
		this.tab(library, "Search");
		assertTrue(library.isSearchActive());
		assertEquals("No issues match your search.", empty.getText().toString());

		// A list opened while the search is open starts with the search text.
		this.tab(library, "Subscriptions");
		// Looked up again because the Subscriptions tab replaced the list and its empty view.
		final TextView subscriptionsEmpty = library.getView().findViewById(R.id.empty_view_text);
		assertEquals("No issues match your search.", subscriptionsEmpty.getText().toString());

		this.tab(library, "Search");
		assertEquals("No issues yet.", subscriptionsEmpty.getText().toString());
	}

	private ActionMode openArchive(final LibraryFragment library) throws InterruptedException {
		this.tab(library, "Archive");
		// The action mode started by the Archive tab is read from the action bar's private
		// mActionMode field.
		return ReflectionHelpers.getField(this.controller.get().getActionBar(), "mActionMode");
	}

	private ArchiveFragment archive() {
		// Null once the archive has been removed.
		return (ArchiveFragment) this.fm().findFragmentByTag(ArchiveFragment.TAG);
	}

	@Test
	public void archiveDeletesADownloadedProduct() throws Exception {
		final File folder = new File(this.app.getFilesDir(), "issue7");
		FileUtils.writeStringToFile(new File(folder, "page.xml"), "<page/>", StandardCharsets.UTF_8);
		final File source = new File(this.app.getFilesDir(), "products.json");
		// Points the store's private source at a file in the files dir, so the save after deletion
		// can be read back at the end.
		ReflectionHelpers.setField(this.manager.productStore, "source", source);
		final ProductInfo product = this.product(7, true, 0);
		product.setStatus(3);
		product.path = folder.getPath();
		this.product(8, false, 0);
		final List<Message> messages = new ArrayList<Message>();
		// Message.obtain copies each message, because the looper recycles the original once the
		// handler returns.
		this.manager.serviceMessenger = new Messenger(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));

		final LibraryFragment library = this.start();
		final AudioPlayerFragment audio = new AudioPlayerFragment();
		audio.currentItem = new AudioPlayerFragment.Item();
		audio.currentItem.productPath = folder.getPath();
		// commitNow makes the player, whose current item lies inside the folder to delete, present
		// before deletion starts.
		this.fm().beginTransaction().add(audio, FragmentTags.AUDIO_PLAYER_TAG).commitNow();

		final ActionMode mode = this.openArchive(library);
		final ArchiveFragment archive = this.archive();
		assertEquals(2, archive.listView.getCount());
		assertSame(product, archive.listView.getItemAtPosition(0));
		// Checks issue 7, the first row, and then runs Delete from the action mode's menu.
		archive.listView.performItemClick(archive.listView.getChildAt(0), 0, 0);
		mode.getMenu().performIdentifierAction(R.id.delete, 0);
		idle();

		// The dialog is up and the archive gave way to the library.
		assertNull(this.archive());
		// Keeps the last ArchiveDialogFragment found. If none is found it stays null, and the
		// button click below throws.
		ArchiveDialogFragment dialog = null;
		for (final Fragment f : this.fm().getFragments()) {
			dialog = f instanceof ArchiveDialogFragment ? (ArchiveDialogFragment) f : dialog;
		}
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The player's item pointed into the deleted folder, so it must be cleared.
		assertNull(audio.currentItem);
		// Deletion may finish after the click returns, so this waits up to 100 × 10 ms.
		for (int i = 0; i < 100 && folder.exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(folder.exists());
		assertFalse(product.downloaded);
		assertEquals(1, product.status);
		// The first message to the service carries the folder's absolute path under issueID.
		assertEquals(6, messages.get(0).what);
		assertEquals(folder.getAbsolutePath(), messages.get(0).getData().getString("issueID"));
		// The store was saved to the source file with issue 7, which is still kept in the set.
		assertTrue(FileUtils.readFileToString(source, StandardCharsets.UTF_8).contains("\"id\":7"));
		assertTrue(this.manager.productStore.productSet.contains(product));
	}

	@Test
	public void deleteWithNothingCheckedKeepsTheActionMode() throws Exception {
		this.product(1, true, 0);
		final LibraryFragment library = this.start();
		final ActionMode mode = this.openArchive(library);
		assertNotNull(mode);

		// Delete with no item checked must keep the archive open with the same action mode and
		// show no dialog.
		mode.getMenu().performIdentifierAction(R.id.delete, 0);
		idle();

		assertNotNull(this.archive());
		assertSame(mode, ReflectionHelpers.getField(this.controller.get().getActionBar(), "mActionMode"));
		for (final Fragment f : this.fm().getFragments()) {
			assertFalse(f instanceof ArchiveDialogFragment);
		}
	}
}
