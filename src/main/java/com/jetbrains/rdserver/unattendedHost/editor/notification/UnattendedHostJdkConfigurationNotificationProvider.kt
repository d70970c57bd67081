/*
 * Shows an error banner above editors when the project has no SDK, with an action that ends the
 * controlling guest's session and exits the application. collectNotificationData runs a chain of
 * checks, and only when all of them pass does it return a factory that builds one panel per
 * editor. The registry key, the property keys, the module type name, the log lines and the bundle
 * message keys all come from decodeString. decodeString reads tables that the companion fills
 * during class initialization, so the companion's fields must keep their declared order.
 */
package com.jetbrains.rdserver.unattendedHost.editor.notification

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ExitStarter
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import com.jetbrains.codeWithMe.model.GuestTerminationReason
import com.jetbrains.rd.platform.codeWithMe.termination.TerminationRequest
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.certificate.ConfirmationHandler
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.util.function.Function
import javax.swing.JComponent

/**
 * Being DumbAware, the provider is also consulted while indexes are being built, so none of its
 * checks may depend on indexes.
 */
class UnattendedHostJdkConfigurationNotificationProvider : EditorNotificationProvider, DumbAware {
    /**
     * A null result means no banner for this file. The checks run from cheapest to costliest: a
     * registry flag, a stored per-project flag, a scan of the modules, then the SDK lookup.
     */
    override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
        // The notification is switched on in the registry
        if (!Registry.`is`(decodeString(-1249826508, -1249811576, 57276434032186L.toInt()), false)) return null
        // The user may have closed the notification before
        if (isDisabledByUser(project)) return null
        // Only projects that contain a module of the expected type
        if (!isSuitableProject(project)) return null
        // Nothing to report if the project SDK is set
        if (isProjectSdkSet(project)) return null
        // Create the panel
        return createDockerMisconfiguredPanel(project)
    }

    /**
     * The returned function is called once per file editor, so each editor gets its own panel
     * instance, all bound to the same project.
     */
    private fun createDockerMisconfiguredPanel(project: Project): Function<in FileEditor, out JComponent> {
        return Function<FileEditor, JComponent> { fileEditor: FileEditor ->
            val panel = EditorNotificationPanel(EditorNotificationPanel.Status.Error)
            panel.text = CodeWithMePluginBundle.message(decodeString(-1047192651, -1047169424, 22861063722154L.toInt()))
            panel.createActionLabel(CodeWithMePluginBundle.message(decodeString(-1047192654, 1047172513, 22861063722154L.toInt()))) {
                logger.info(decodeString(-1232234395, 1232229497, 63907881129825L.toInt()))
                // Without a controller client id there is no session to end. The handler then only
                // logs an error and returns, so the application keeps running.
                val clientId = UnattendedHostManager.getInstance().getControllerClientId()
                if (clientId == null) {
                    logger.error(decodeString(-1232234396, 1232208599, 63907881129825L.toInt()))
                    return@createActionLabel
                }
                // The guest is sent an EXIT termination with a localized message before the
                // application is forced to exit below.
                project.service<ConfirmationHandler>().terminateGuest(clientId,
                    TerminationRequest(GuestTerminationReason.EXIT,
                        CodeWithMePluginBundle.message(decodeString(-1232234400, -1232223783, 63907881129825L.toInt()))))
                logger.info(decodeString(-1232234397, -1232218620, 63907881129825L.toInt()))
                ExitStarter.forceExitApplication(false)
            }
            // Closing the banner stores the dismissal, so later calls to collectNotificationData
            // stop at the dismissal check.
            panel.setCloseAction { disableNotification(project) }
            panel
        }
    }

    private fun isDisabledByUser(project: Project): Boolean {
        // The default of true means the banner is active until a value is stored for the project.
        val active = PropertiesComponent.getInstance(project).getBoolean(decodeString(1262042552, 1262044278, 6662756315831L.toInt()), true)
        if (logger.isTraceEnabled) logger.trace(decodeString(1262042559, -1262041970, 6662756315831L.toInt()) + active)
        return !active
    }

    private fun isSuitableProject(project: Project): Boolean {
        // Returns true on the first module whose type name matches. A project with no modules
        // gives false.
        for (module in ModuleManager.getInstance(project).modules) {
            if (module.moduleTypeName == decodeString(-483324740, 483314579, 84782171095989L.toInt())) return true
        }
        return false
    }

    private fun isProjectSdkSet(project: Project): Boolean {
        return ProjectRootManager.getInstance(project).projectSdk != null
    }

    private fun disableNotification(project: Project) {
        // The third argument is the default, true. Storing false therefore differs from the
        // default and is persisted. updateNotifications then asks this provider again, so open
        // editors drop the panel.
        PropertiesComponent.getInstance(project).setValue(decodeString(-1836179966, -1836187223, 38627099676936L.toInt()), false, true)
        EditorNotifications.getInstance(project).updateNotifications(this)
    }

    companion object {
        private val decodingTable = intArrayOf(
            122, 231, 70, 137, 25, 170, 242, 142, 68, 192,
            179, 36, 113, 223, 152, 84, 197, 46, 10, 112,
            12, 28, 79, 61, 2, 19, 249, 189, 47, 193,
            92, 89, 55, 38, 185, 186, 0, 151, 255, 157,
            93, 158, 126, 111, 169, 165, 127, 143, 218, 4,
            64, 248, 108, 69, 43, 133, 109, 145, 238, 203,
            207, 181, 72, 136, 27, 168, 173, 120, 246, 148,
            132, 134, 205, 71, 149, 118, 154, 50, 141, 31,
            100, 182, 22, 13, 253, 177, 200, 139, 96, 191,
            174, 1, 124, 98, 116, 18, 230, 130, 147, 83,
            209, 65, 95, 232, 14, 97, 227, 42, 225, 162,
            5, 87, 7, 195, 206, 29, 57, 247, 243, 11,
            172, 161, 196, 104, 78, 163, 211, 220, 187, 85,
            202, 117, 244, 115, 198, 199, 48, 171, 26, 144,
            156, 54, 88, 128, 40, 129, 58, 250, 63, 86,
            184, 34, 228, 103, 60, 212, 99, 24, 160, 188,
            17, 74, 33, 208, 59, 9, 235, 67, 217, 125,
            237, 80, 30, 204, 56, 224, 190, 140, 81, 16,
            131, 178, 236, 105, 214, 138, 8, 164, 39, 15,
            53, 175, 110, 73, 226, 77, 222, 213, 121, 62,
            52, 201, 45, 44, 107, 240, 252, 20, 167, 194,
            221, 135, 155, 239, 114, 234, 166, 251, 102, 82,
            49, 21, 123, 241, 245, 159, 150, 3, 219, 41,
            106, 210, 90, 75, 91, 215, 180, 176, 94, 23,
            146, 6, 153, 119, 51, 216, 183, 101, 233, 254,
            32, 37, 35, 76, 66, 229)

        // Per-position masks used when unpacking the packed string table
        private val unpackMask = intArrayOf(26, 73, 120, 52, 105, 36, 96)

        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * decodedStrings is a cache with one slot per unpacked entry, filled on first use.
         */
        private val decodedStrings = arrayOfNulls<String>(23)

        @JvmField
        val SHOW_DOCKER_CONFIG_MISSING_JDK_NOTIFICATION_KEY = decodeString(-2041239381, -2041242056, 80129163601841L.toInt())

        private val logger = logger<Companion>()

        /**
         * lookupResult is only stored and returned by the two accessors below, and nothing in this
         * class reads it.
         */
        private var lookupResult: String? = null

        @JvmStatic
        fun setLookupResult(lookupResult: String?) {
            Companion.lookupResult = lookupResult
        }

        @JvmStatic
        fun getLookupResult(): String? {
            return lookupResult
        }

        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(23)
            var count = 0
            // The returned count is passed to the second call, so its entries go into the slots
            // after those of the first segment.
            count = unpackSegment("", 7, 14, strings, count)
            unpackSegment("", 26, 106, strings, count)
            return strings
        }

        // Each entry is preceded by its length; the first length is given separately
        private fun unpackSegment(data: String, firstLength: Int, key: Int, strings: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                val chars = data.substring(pos, pos + length).toCharArray()
                var index = 0
                do {
                    // Each char is XORed with the segment key combined with a mask that repeats
                    // every 7 positions.
                    chars[index] = (chars[index].code xor (key xor unpackMask[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
            }
        }

        private fun decodeString(key: Int, pos: Int, mask: Int): String {
            // The slot index is key XOR mask XOR 3852, cut to 16 bits. It must fall in 0 to 22,
            // the size of both string arrays.
            var result = key xor mask xor 3852
            result = result and 65535
            if (decodedStrings[result] == null) {
                val chars: CharArray = encodedStrings[result]!!.toCharArray()
                val i: Int = chars.size
                // The low byte of the first encoded char selects a table value b. b is subtracted
                // from each of the two bytes of pos XOR mask to seed two running keys.
                val b: Int = decodingTable[chars[0].code and 255]
                val l1: Int = (pos xor mask) and 255
                var t0: Int = l1 - b
                // The subtraction is taken modulo 256. For example, a low byte of 5 with b of 200
                // gives -195, which becomes 61.
                if (t0 < 0) t0 += 256
                val l2: Int = ((pos xor mask) and 65535) ushr 8
                var t1: Int = l2 - b
                if (t1 < 0) t1 += 256
                for (m in 0 until i) {
                    val c: Char = chars[m]
                    // Even positions use t0 and odd positions use t1. After each char, its key is
                    // rotated right by 3 within 8 bits and XORed with the decoded char. For
                    // example, t0 of 10 becomes 65, and a decoded code of 97 then makes the next
                    // t0 32.
                    if (m % 2 == 0) {
                        chars[m] = (c.code xor t0).toChar()
                        t0 = ((t0 ushr 3) or (t0 shl 5)) xor chars[m].code and 255
                    } else {
                        chars[m] = (c.code xor t1).toChar()
                        t1 = ((t1 ushr 3) or (t1 shl 5)) xor chars[m].code and 255
                    }
                }
                // Interning and caching make repeated calls with the same index cheap, and every
                // such call returns the same String instance.
                decodedStrings[result] = String(chars).intern()
            }
            return decodedStrings[result]!!
        }

        private fun checkState(e: IllegalStateException?): IllegalStateException? {
            return e
        }
    }
}
