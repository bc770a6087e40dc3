/*
 * The text editor's settings, kept in their own SharedPreferences file of the application context
 * that PreferenceUtil.init hands in (the editor screens call it first). Colours are ARGB ints, the
 * background image's alpha and blur are percents, fontSize is in sp and pinchZoomTextSizePx in px
 * (0 = no pinch-zoom size kept). defaultFileEncoding may be "auto"; resolvedDefaultEncoding is
 * always a charset name.
 */
package com.dalvero.myedit.preference

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferenceUtil {
    lateinit var appContext: Context
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}

object Pref {
    private val prefs: SharedPreferences
        get() = PreferenceUtil.appContext.getSharedPreferences("myedit_pref", Context.MODE_PRIVATE)

    private fun <T> pref(default: T) = object : ReadWriteProperty<Any?, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(prefs) {
            when (default) {
                is Boolean -> getBoolean(property.name, default)
                is Int -> getInt(property.name, default)
                is Float -> getFloat(property.name, default)
                else -> getString(property.name, default as String)
            } as T
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            prefs.edit().apply {
                when (value) {
                    is Boolean -> putBoolean(property.name, value)
                    is Int -> putInt(property.name, value)
                    is Float -> putFloat(property.name, value)
                    else -> putString(property.name, value as String)
                }
            }.apply()
        }
    }

    // editing
    var isReadOnlyMode by pref(false)
    var isWordWrapEnabled by pref(false)
    var isToolbarVisible by pref(true)
    var isLineNumberEnabled by pref(true)
    var isPinchZoomEnabled by pref(true)
    var pinchZoomTextSizePx by pref(0f)
    var fontSize by pref(16f)
    var fontName by pref("Monospace")
    var fontPath by pref("")
    var defaultFileEncoding by pref("auto")
    val resolvedDefaultEncoding: String
        get() = defaultFileEncoding.takeUnless { it.isBlank() || it.equals("auto", ignoreCase = true) } ?: "UTF-8"
    var lastOpenedFolderPath by pref("")
    var hasShownFileOpenTutorial by pref(false)

    // backups: a .bak beside the original every autoBackupIntervalMinutes while a tab is shown
    var createBackupFile by pref(false)
    var autoBackupEnabled by pref(true)
    var autoBackupIntervalMinutes by pref(5)

    // colours
    var wholeBackground by pref(0xFFFFFFFF.toInt())
    var textNormal by pref(0xFF212121.toInt())
    var lineNumber by pref(0xFF9E9E9E.toInt())
    var lineNumberCurrent by pref(0xFF424242.toInt())
    var lineNumberBackground by pref(0xFFF5F5F5.toInt())
    var lineDivider by pref(0xFFDDDDDD.toInt())
    var currentLine by pref(0x143F51B5)
    var cursorColor by pref(0xFF3F51B5.toInt())
    var handleColor by pref(0xFF3F51B5.toInt())
    var textSelectedColor by pref(0x553F51B5)
    var actionWindowIconColor by pref(0xFF424242.toInt())
    var scrollBarThumb by pref(0x80888888.toInt())
    var scrollBarThumbPressed by pref(0xFF666666.toInt())

    // background image ("" = none; a file path, assets://... or file:///android_asset/...) and snow
    var useBackgroundImage by pref(false)
    var backgroundImagePath by pref("")
    var backgroundImageAlpha by pref(50)
    var backgroundImageBlur by pref(0)
    var isSnowEffectEnabled by pref(false)

    private var recentFontFiles by pref("")

    fun getRecentFontFiles(): List<String> = recentFontFiles.split('\n').filter { it.isNotEmpty() }

    fun setRecentFontFiles(list: List<String>) {
        recentFontFiles = list.joinToString("\n")
    }
}

fun isBackgroundImageSet(): Boolean = Pref.useBackgroundImage && Pref.backgroundImagePath.isNotEmpty()
