/*
 * Drives the list screen in Robolectric against MediaStoreProvider's two songs, Rain and Sunny
 * Day. It covers loading and pull-to-refresh, fonts, the empty state, storage permission requests,
 * search, opening the editor from a row or from the file picker, push messages and the rating
 * dialog. Unless told not to, start grants storage access before building the activity, so each
 * case begins from a resumed screen; opened reads the next activity the screen started.
 */
package ir.jalnomex.mp3cutter

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Notification.EXTRA_PICTURE
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import ir.jalnomex.mp3cutter.fcm.MyFirebaseMessagingService
import ir.jalnomex.mp3cutter.utils.AppRater
import ir.jalnomex.mp3cutter.utils.BottomNavigationDrawerFragment
import ir.jalnomex.mp3cutter.utils.CustomTextView
import ir.jalnomex.mp3cutter.utils.Song
import ir.jalnomex.mp3cutter.utils.openUrl

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import org.robolectric.util.ReflectionHelpers

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SongsListActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test starts from these two songs, at ids 0 and 1.
        MediaStoreProvider.install(Song("Rain", "Ana", "Blue", "/music/rain.mp3"),
                Song("Sunny Day", "Bob", "Gold", "/music/sunny.mp3"))
    }

    private fun start(granted: Boolean = true, intent: Intent? = null): SongsListActivity {
        if (granted) {
            shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        }
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(SongsListActivity::class.java, intent).setup().get()
    }

    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity.data.toString()

    private fun refresh(activity: Activity) {
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipRefreshLayout)
        layout.isRefreshing = true
        // The listener is fired only by a drag, so it is read from the field and called directly;
        // the screen has to clear the spinner itself.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()
        assertTrue(!layout.isRefreshing)
    }

    @Test
    fun listShowsSongsAndPullReloads() {
        val activity = start()
        // The artist field shows the artist and the album joined by " - ".
        assertEquals(listOf("Rain / Ana - Blue", "Sunny Day / Bob - Gold"), rows(activity))
        // A song added to the shared list shows up only after a refresh queries again.
        MediaStoreProvider.songs.add(Song("Wind", "Cy", "Air", "/music/wind.mp3"))
        refresh(activity)
        assertEquals(3, rows(activity).size)
    }

    @Test
    fun textsTakeTheAppFonts() {
        val activity = start()
        val row = activity.findViewById<RecyclerView>(R.id.recyclerSongsList).getChildAt(0)
        val title = row.findViewById<TextView>(R.id.row_title)
        // Rows use the regular app font at normal_text_size, while the artist line has a different
        // size and the header uses the bold font.
        assertEquals(Typeface.createFromAsset(app.assets, "fonts/IRAN Sans.ttf"), title.typeface)
        assertEquals(app.resources.getDimension(R.dimen.normal_text_size), title.textSize)
        assertNotEquals(title.textSize, row.findViewById<TextView>(R.id.row_artist).textSize)
        val header = activity.findViewById<TextView>(R.id.txtTitle)
        assertEquals(Typeface.createFromAsset(app.assets, "fonts/IRANSans_Bold.ttf"), header.typeface)
    }

    @Test
    fun openUrlGoesOnWithoutABrowser() {
        val activity = start()
        activity.openUrl("https://example.com/c")
        assertEquals("https://example.com/c", opened(activity))
        // From here on, startActivity throws when no activity handles the address; openUrl has to
        // go on without starting anything.
        shadowOf(app).checkActivities(true)
        activity.openUrl("https://example.com/c")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bottomSheetShowsItsLayout() {
        val sheet = BottomNavigationDrawerFragment("songs")
        val activity = start()
        sheet.show(activity.supportFragmentManager, null)
        idleMainLooper()
        assertTrue(sheet.dialog!!.isShowing)
        assertTrue((sheet.view as ViewGroup).getChildAt(0) is CustomTextView)
        // Recreating the activity with the sheet open must not throw.
        activity.recreate()
        idleMainLooper()
    }

    @Test
    fun emptyStoreShowsNoSongTextUntilSongsCome() {
        MediaStoreProvider.install()
        val activity = start()
        val shown = { listOf(R.id.recyclerSongsList, R.id.txtNoSong).map { activity.findViewById<View>(it).visibility } }
        // With no songs, the list is gone and the no-song text shows; a refresh that finds a song
        // swaps the two.
        assertEquals(listOf(View.GONE, View.VISIBLE), shown())
        MediaStoreProvider.songs.add(Song("Wind", "Cy", "Air", "/music/wind.mp3"))
        refresh(activity)
        assertEquals(listOf(View.VISIBLE, View.GONE), shown())
    }

    // the platform ends the pending request before it hands on the user's answer
    private fun answer(activity: Activity, result: Int?) {
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        if (result != null) {
            // Request code 1, with the same answer for both permissions.
            activity.onRequestPermissionsResult(1, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), intArrayOf(result, result))
        }
    }

    @Test
    fun storageAccessIsAskedUntilGranted() {
        val activity = start(granted = false)
        val asked = shadowOf(activity).lastRequestedPermission
        // Starting without access asks for both storage permissions.
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        // While a rationale is due, a denial shows a toast and asks again.
        answer(activity, PERMISSION_DENIED)
        assertEquals(app.getString(R.string.please_grant_storage_access), getTextOfLatestToast())
        val askedAgain = shadowOf(activity).lastRequestedPermission
        assertNotSame(asked, askedAgain)

        // Only clears the pending request, so the refresh below is free to ask again.
        answer(activity, null)
        refresh(activity)
        val askedOnRefresh = shadowOf(activity).lastRequestedPermission
        assertNotSame(askedAgain, askedOnRefresh)
        // "don't ask again", on SDK 30
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false)
        app.applicationInfo.targetSdkVersion = 30
        // Without a rationale on target SDK 30, a denial counts as final, so no new request is
        // made.
        answer(activity, PERMISSION_DENIED)
        assertSame(askedOnRefresh, shadowOf(activity).lastRequestedPermission)

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        answer(activity, PERMISSION_GRANTED)
        // Once access is granted, the songs load.
        assertEquals(2, rows(activity).size)
    }

    @Test
    fun searchFiltersOnEachKeystrokeAndResizes() {
        val activity = start()
        val search = activity.findViewById<SearchView>(R.id.btn_search)
        search.isIconified = false
        // Opening the field stretches it to match its parent (-1); closing it sets the width back
        // to 60.
        assertEquals(-1, search.layoutParams.width)
        search.setQuery("SUN", false)
        // The query "SUN" matches "Sunny Day" regardless of case, on each change and without
        // submitting.
        assertEquals(listOf("Sunny Day / Bob - Gold"), rows(activity))
        search.setQuery("", false)
        assertEquals(2, rows(activity).size)
        search.isIconified = true
        assertEquals(60, search.layoutParams.width)
    }

    @Test
    fun tappingARowOpensTheEditorOnItsFile() {
        val activity = start()
        val row = activity.findViewById<RecyclerView>(R.id.recyclerSongsList).getChildAt(1)
        // The options button shows no dialog, while a tap on the row shows one and starts the
        // editor only after 500 ms.
        row.findViewById<View>(R.id.row_options_button).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        row.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(500))
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(RingtoneEditActivity::class.java.name, editor.component!!.className)
        // Row 1 is Sunny Day, so the editor gets its location as data.
        assertEquals("/music/sunny.mp3", editor.data.toString())
    }

    @Test
    fun pickedFileOpensTheEditor() {
        val activity = start()
        activity.findViewById<View>(R.id.btnFolder).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The folder button opens a chooser for audio.
        assertEquals("audio/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // Document id audio:1 becomes id 1, which MediaStoreProvider answers with Sunny Day's
        // path.
        val picked = Uri.parse("content://com.android.providers.media.documents/document/audio%3A1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("/music/sunny.mp3", opened(activity))
        val lost = Uri.parse("content://com.android.providers.media.documents/document/audio%3A9")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(lost))
        // No song has id 9, and the latest dialog must not be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent())
        // A result without data gives the invalid-address toast.
        assertEquals(app.getString(R.string.audio_url_not_valid), getTextOfLatestToast())
    }

    @Test
    fun pushMessagesReachTheApp() {
        val activity = start()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("token")
        idleMainLooper()
        // A new token makes the screen subscribe to the global topic.
        assertTrue("global" in FirebaseMessaging.getInstance().topics)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Hi", "message" to "News")))
        idleMainLooper()
        // A message's title and message entries become the notification's title and text.
        val shown = notifications.allNotifications.single().extras
        assertEquals("Hi", shown.getString(EXTRA_TITLE))
        assertEquals("News", shown.getString(EXTRA_TEXT))

        val image = File("src/main/res/drawable/ic_launcher.png").toURI().toString()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Pic", "message" to "News", "image" to image)))
        // The image loads on a background thread, so the test polls; the fixed notification id
        // keeps it to a single notification.
        waitFor { notifications.allNotifications.singleOrNull()?.extras?.get(EXTRA_PICTURE) != null }

        service.onMessageReceived(RemoteMessage(mapOf("url" to "https://example.com/a")))
        idleMainLooper()
        // A message carrying a url opens it, and so does a start intent with a url extra.
        assertEquals("https://example.com/a", opened(activity))
        val launched = start(intent = Intent().putExtra("url", "https://example.com/b"))
        assertEquals("https://example.com/b", opened(launched))
    }

    @Test
    fun raterAsksOnceAtItsThresholdUntilRated() {
        // Preferences persist across these starts within a test, so each start adds to the count.
        repeat(AppRater.LAUNCHES_UNTIL_PROMPT - 1) { start() }
        assertNull(ShadowDialog.getLatestDialog())
        val activity = start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMainLooper()
        // "Rate now" opens the store page for the app's package.
        assertEquals("market://details?id=ir.jalnomex.mp3cutter", opened(activity))
        ShadowDialog.reset()
        start()
        // Once the app is rated, later starts no longer count or ask.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
