/*
 * The device's own screens that the app's intents open, as a phone's system apps show them: the
 * settings screens of the special permissions (draw over other apps, install unknown apps, modify
 * system settings, battery optimization), the media picker over the device's media store, and the
 * package installer. Device.launch opens them where no activity of the app does; they come over
 * the app, and Back (or a pick) returns to it.
 */
package start

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

object SystemScreens {
    /**
     * The device's parts behind these screens: its media store, a phone's screen timeout setting,
     * and modifying system settings not yet allowed to the app (its app op not set, as on a phone).
     */
    fun install(app: Application) {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30_000)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
    }

    /** The device's screen that opens [intent], or null. */
    fun screenFor(intent: Intent): Class<out Activity>? = when {
        intent.action in SettingsScreen.permissions -> SettingsScreen::class.java
        intent.action == Intent.ACTION_PICK && intent.data?.authority == MediaStore.AUTHORITY -> MediaPicker::class.java
        intent.action == Intent.ACTION_VIEW && intent.type == "application/vnd.android.package-archive" -> PackageInstaller::class.java
        intent.action == CodeScanner.ACTION_SCAN -> ScannerScreen::class.java
        else -> null
    }

    /** A plain screen: its title, then its lines. */
    fun page(a: Activity, title: String, vararg lines: View): View {
        val column = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(a).apply { text = title; textSize = 22f })
            lines.forEach { addView(it) }
        }
        return ScrollView(a).apply { addView(column) }
    }

    fun line(a: Activity, text: String) = TextView(a).apply { this.text = text; textSize = 16f; setPadding(0, 24, 0, 24) }
}

/** The settings screen of one special permission of the app named in the intent: its switch grants or takes it back. */
class SettingsScreen : Activity() {
    class Permission(val title: String, val allow: String, val granted: (Context) -> Boolean, val grant: (Context, Boolean) -> Unit)

    companion object {
        val permissions = mapOf(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION to Permission("Display over other apps", "Allow display over other apps",
                { Settings.canDrawOverlays(it) }, { _, on -> ShadowSettings.setCanDrawOverlays(on) }),
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to Permission("Install unknown apps", "Allow from this source",
                { it.packageManager.canRequestPackageInstalls() }, { c, on -> shadowOf(c.packageManager).setCanRequestPackageInstalls(on) }),
            Settings.ACTION_MANAGE_WRITE_SETTINGS to Permission("Modify system settings", "Allow modifying system settings",
                { Settings.System.canWrite(it) }, { c, on ->
                    shadowOf(c.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                        c.applicationInfo.uid, c.packageName, if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
                }),
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to Permission("Battery optimization", "Don't optimize battery use",
                { it.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(it.packageName) },
                { c, on -> shadowOf(c.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(c.packageName, on) }),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = permissions.getValue(intent.action)
        val label = applicationInfo.loadLabel(packageManager).toString()
        val switch = Switch(this).apply {
            text = p.allow
            isChecked = p.granted(this@SettingsScreen)
            setOnCheckedChangeListener { _, on ->
                p.grant(this@SettingsScreen, on)
                println("device: ${p.title} ${if (on) "allowed" else "not allowed"} for $label")
            }
        }
        setContentView(SystemScreens.page(this, p.title, SystemScreens.line(this, label), switch))
    }
}

/** The picker of the device's media: the files of the asked collection (images, video, audio); a tap hands the file's content URI back. */
class MediaPicker : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val collection = intent.data!!
        val rows = ArrayList<View>()
        contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
            while (it.moveToNext()) {
                val uri = ContentUris.withAppendedId(collection, it.getLong(0))
                rows += SystemScreens.line(this, it.getString(1)).apply {
                    setOnClickListener {
                        setResult(RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        finish()
                    }
                }
            }
        }
        if (rows.isEmpty()) rows += SystemScreens.line(this, "No files")
        setContentView(SystemScreens.page(this, "Choose a file", *rows.toTypedArray()))
    }
}

/** The package installer, shown the package the app hands it: its file's name and size (it installs nothing). */
class PackageInstaller : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var name = intent.data?.lastPathSegment ?: "?"
        var size = -1L
        contentResolver.query(intent.data!!, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(0)
                size = it.getLong(1)
            }
        }
        setContentView(SystemScreens.page(this, "Package installer", SystemScreens.line(this, name), SystemScreens.line(this, "$size bytes")))
    }
}

/**
 * The device's media store (content://media/external/{images,video,audio}/media[/ID]): the files of
 * each kind on the shared storage (outside Android/), each with the id it got when first seen;
 * inserting makes a new file in Pictures/, Movies/ or Music/.
 */
class MediaStoreProvider : ContentProvider() {
    private val ids = LinkedHashMap<File, Long>()
    private val root get() = Environment.getExternalStorageDirectory()
    private val kinds = mapOf("images" to ("image/" to Environment.DIRECTORY_PICTURES), "video" to ("video/" to Environment.DIRECTORY_MOVIES),
        "audio" to ("audio/" to Environment.DIRECTORY_MUSIC))

    override fun onCreate() = true

    private fun type(f: File) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())

    /** The files of the URI's kind, by id; the one file when the URI names an id. */
    @Synchronized
    private fun files(uri: Uri): Map<Long, File> {
        val prefix = kinds[uri.pathSegments.getOrNull(1)]?.first ?: return emptyMap()
        root.walkTopDown().onEnter { it != File(root, "Android") }.filter { it.isFile }.sorted()
            .forEach { ids.getOrPut(it) { ids.size + 1L } }
        val id = uri.pathSegments.getOrNull(3)?.toLongOrNull()
        return ids.entries.filter { (f, i) -> f.isFile && type(f)?.startsWith(prefix) == true && (id == null || i == id) }.associate { it.value to it.key }
    }

    private fun file(uri: Uri) = files(uri).values.singleOrNull()?.takeIf { uri.pathSegments.size > 3 } ?: throw FileNotFoundException("$uri")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA)
        return MatrixCursor(columns).apply {
            for ((id, f) in files(uri)) addRow(columns.map { c ->
                when (c) {
                    MediaStore.MediaColumns._ID -> id
                    MediaStore.MediaColumns.DISPLAY_NAME -> f.name
                    MediaStore.MediaColumns.SIZE -> f.length()
                    MediaStore.MediaColumns.MIME_TYPE -> type(f)
                    MediaStore.MediaColumns.DATA -> f.path
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri) = files(uri).values.singleOrNull()?.let { type(it) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (_, dir) = kinds[uri.pathSegments.getOrNull(1)] ?: throw IllegalArgumentException("no media collection $uri")
        val mime = values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        val given = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "media"
        val ext = (if (mime != null) MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            else File(given).extension.takeIf { it.isNotEmpty() }) ?: "bin"
        val name = if (File(given).extension.equals(ext, ignoreCase = true)) given.dropLast(ext.length + 1) else given
        val f = generateSequence(0) { it + 1 }.map { File(root, "$dir/$name${if (it == 0) "" else "-$it"}.$ext") }.first { !it.exists() }
        f.parentFile!!.mkdirs()
        f.createNewFile()
        return ContentUris.withAppendedId(uri, ids.getOrPut(f) { ids.size + 1L })
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = files(uri).size

    /** A selection is taken in the form "_id=?" (or "_id=N"); any other is refused, not ignored. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val id = selection?.let { Regex("""\s*${MediaStore.MediaColumns._ID}\s*=\s*(\?|\d+)\s*""").matchEntire(it)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("unsupported selection $it") }?.let { if (it == "?") selectionArgs?.getOrNull(0) else it }
        return files(uri).filterKeys { selection == null || it.toString() == id }.values.count { it.delete() }
    }
}
