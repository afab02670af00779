/*
 * Shows the device's songs in a sectioned, searchable list and sends a chosen audio file to the
 * ringtone editor. On creation it checks storage permission and loads the list through
 * Library.scanSongs when granted, or asks for it otherwise. A grant in onRequestPermissionsResult
 * or a swipe refresh loads the list again, each time with a fresh adapter. A file picked from the
 * system chooser arrives in onActivityResult, shows the shared progress dialog and is opened for
 * editing. A local broadcast receiver built in initFirebase handles messaging events and is
 * registered only between onResume and onPause.
 */
package ir.jalnomex.mp3cutter

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.messaging.FirebaseMessaging

import ir.jalnomex.mp3cutter.adapter.SongSection
import ir.jalnomex.mp3cutter.adapter.SongsListAdapter
import ir.jalnomex.mp3cutter.fcm.NotificationUtils
import ir.jalnomex.mp3cutter.utils.AppRater
import ir.jalnomex.mp3cutter.utils.CustomToast
import ir.jalnomex.mp3cutter.utils.FileUtils
import ir.jalnomex.mp3cutter.utils.Library
import ir.jalnomex.mp3cutter.utils.openUrl

import kotlinx.android.synthetic.main.activity_songs_list.*

class SongsListActivity : AppCompatActivity() {

    // Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
    val PERMISSION_REQUEST_ID = 1
    // Assigned in initFirebase; the non-null assertions in onResume and onPause depend on
    // initFirebase having run in onCreate first.
    private var mRegistrationBroadcastReceiver: BroadcastReceiver? = null
    // Stays null until the first successful load, so search text typed before then is dropped by
    // the safe call in onQueryTextChange.
    var adapter: SongsListAdapter? = null
    // Request code of the audio chooser, checked in onActivityResult together with RESULT_OK.
    private val REQUEST_PICK_AUDIO = 552

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_songs_list)

        txtTitle.makeBold()

        // Songs load at once only when permission is already held; otherwise the first load waits
        // for onRequestPermissionsResult.
        if (!hasRWPermission()) {
            requestRWPermission()
        } else {
            loadSongs()
        }

        // Must come before the first onResume, which registers the receiver this creates.
        initFirebase()

        btnFolder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val intent = Intent()
                    intent.type = "audio/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    // The chooser result returns to onActivityResult under REQUEST_PICK_AUDIO. The
                    // catch keeps a failed launch from crashing the screen.
                    startActivityForResult(Intent.createChooser(intent,
                            getString(R.string.txt_select_audio)),
                            REQUEST_PICK_AUDIO)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        val appRater = AppRater()
        appRater.launch(this)
        search()
        handleSwipeRefresh()
    }

    private fun handleSwipeRefresh() {
        swipRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Without permission, loadSongs is not reached to clear the spinner, so it is
                // stopped here before asking again.
                if (hasRWPermission()) {
                    loadSongs()
                } else {
                    swipRefreshLayout.isRefreshing = false
                    requestRWPermission()
                }
            }
        })
    }

    fun initFirebase() {
        mRegistrationBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != null) {
                    // Two actions are handled: "registrationComplete" subscribes to the "global"
                    // topic, and "pushNotification" either opens a link or shows a notification.
                    if (intent.action == "registrationComplete") {
                        FirebaseMessaging.getInstance().subscribeToTopic("global")
                    } else if (intent.action == "pushNotification") {
                        val message = intent.getStringExtra("message")
                        val title = intent.getStringExtra("title")
                        val image = intent.getStringExtra("image")
                        val link = intent.getStringExtra("url")

                        // A pushed url opens straight away and no notification is shown.
                        if (link != null) {
                            this@SongsListActivity.openUrl(link)
                        } else {
                            val notificationUtils = NotificationUtils(context)
                            NotificationUtils.clearNotifications(this@SongsListActivity)
                            // The flags go on the received broadcast intent itself, which is then
                            // handed to the notification as its intent.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            // TextUtils.isEmpty counts null as empty, so the image variant is used
                            // only when a non-empty image extra is present.
                            if (TextUtils.isEmpty(image)) {
                                notificationUtils.showNotificationMessage(title, message, "0", intent)
                            } else {
                                notificationUtils.showNotificationMessage(title, message, "0", intent, image)
                            }
                        }

                    }
                }
            }
        }

        // This reads the activity's launch intent, not a broadcast, so a url extra in it is opened
        // once at creation.
        val link = intent.getStringExtra("url")
        if (link != null) {
            openUrl(link)
        }
    }

    fun search() {

        // Expanding the search view makes it fill its parent; closing shrinks it back to a 60
        // pixel width with a 10 pixel left margin.
        btn_search.setOnSearchClickListener {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            btn_search.layoutParams = params
        }

        btn_search.setOnCloseListener {
            val params = RelativeLayout.LayoutParams(60, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.setMargins(10, 0, 0, 0)
            btn_search.layoutParams = params
            // Returning false lets SearchView carry out its normal close handling after the
            // resize.
            false
        }

        btn_search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting does nothing beyond consuming the event, since filtering already
                // happens on every change below.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter?.searchInList(newText)
                return true
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (requestCode == REQUEST_PICK_AUDIO && resultCode == Activity.RESULT_OK) {
                // Missing result data is turned into an exception, so the catch below shows the
                // invalid-audio toast.
                if (data == null) {
                    throw NullPointerException()
                }
                if (data.data != null) {
                    // The dialog is built on SongSection.context rather than this activity and is
                    // kept in the companion object, where code outside this method can reach it.
                    progressDialog = ProgressDialog(SongSection.context)
                    progressDialog!!.setTitle(SongSection.context.getString(R.string.progress_dialog_loading))
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()
                    // The content Uri is turned into a path and parsed back into a Uri for
                    // ACTION_EDIT; any exception from here on dismisses the dialog and shows the
                    // toast.
                    val filePath = FileUtils.getPath(this, data.data!!)
                    val newIntent = Intent(Intent.ACTION_EDIT, Uri.parse(filePath))
                    newIntent.putExtra("was_get_content_intent", false)
                    // The editor is addressed by explicit package and class name and is started
                    // from SongSection.context.
                    newIntent.setClassName("ir.jalnomex.mp3cutter", "ir.jalnomex.mp3cutter.RingtoneEditActivity")
                    SongSection.context.startActivity(newIntent)

                } else {
                    Toast.makeText(this, getString(R.string.audio_url_not_valid), Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            progressDialog?.dismiss()
            Toast.makeText(this, getString(R.string.audio_url_not_valid), Toast.LENGTH_SHORT).show()
        }
    }

    fun loadSongs() {
        // A new adapter with one section of scanned songs replaces any earlier one on every load.
        adapter = SongsListAdapter()
        adapter!!.addSection(SongSection(Library.scanSongs(this), this))
        recyclerSongsList.adapter = adapter
        // An empty scan hides the list and shows txtNoSong instead; a non-empty one does the
        // reverse.
        if (adapter!!.itemCount == 0) {
            recyclerSongsList.visibility = View.GONE
            txtNoSong.visibility = View.VISIBLE
        } else {
            recyclerSongsList.visibility = View.VISIBLE
            txtNoSong.visibility = View.GONE
        }
        recyclerSongsList.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // Clears the spinner both after a swipe refresh and after a load triggered elsewhere.
        swipRefreshLayout.isRefreshing = false
    }


    fun hasRWPermission(): Boolean {
        // Before API 23 storage permissions are granted at install, so this is true; from API 23,
        // both read and write must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED)
    }

    // The result returns to onRequestPermissionsResult under PERMISSION_REQUEST_ID.
    fun requestRWPermission() {
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_ID)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result, READ_EXTERNAL_STORAGE, is checked. Any refusal or empty result
        // shows the toast, and the request is made again while the system can still prompt, so
        // not after "don't ask again".
        if (requestCode == PERMISSION_REQUEST_ID && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadSongs()
        } else {
            CustomToast.show(this, getString(R.string.please_grant_storage_access))
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestRWPermission()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The same receiver is registered for both actions, so the single unregister in onPause
        // removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver!!,
                IntentFilter("registrationComplete"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver!!,
                IntentFilter("pushNotification"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver!!)
        super.onPause()
    }

    companion object {
        /**
         * Shared by all instances; set in onActivityResult and dismissed there when opening the
         * chosen file fails.
         */
        var progressDialog: ProgressDialog? = null
    }
}
