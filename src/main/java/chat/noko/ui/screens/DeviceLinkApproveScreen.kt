/*
 * Lets the user approve a new device by typing the code that device shows. The typed code, an
 * error message and a success flag are held in remembered state. The button launches
 * AuthManager.approveDeviceLink on the screen's coroutine scope. On return it sets the success
 * flag; on any throw it stores a readable error message.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.humanizeAuthException
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.device_link_approve
import chat.noko.shared.resources.device_link_approved
import chat.noko.shared.resources.device_link_code
import chat.noko.shared.resources.device_link_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Approves a new device with the code it shows. */
@Composable
fun DeviceLinkApproveScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // Null means there is no error to show; editing the code resets it to null.
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    SettingsPage(stringResource(Res.string.device_link_title), onBack) {
        OutlinedTextField(
            code,
            { code = it; error = null },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.device_link_code)) },
            singleLine = true,
        )
        // Each press clears both the success flag and the error first, so only the latest
        // attempt's outcome shows. The button stays disabled while the code is blank or whitespace
        // only.
        Button(onClick = {
            done = false
            error = null
            scope.launch {
                try {
                    // Surrounding whitespace is trimmed, so a pasted code with a trailing space or
                    // newline is sent without it.
                    AuthManager.approveDeviceLink(code.trim())
                    done = true
                } catch (e: Throwable) {
                    // Catching Throwable turns every failure into a readable message, not only
                    // auth errors; done stays false in that case.
                    error = humanizeAuthException(e)
                }
            }
        }, enabled = code.isNotBlank()) { Text(stringResource(Res.string.device_link_approve)) }
        // Editing the code does not reset done, so the approved text stays until the next press.
        if (done) Text(stringResource(Res.string.device_link_approved), color = MaterialTheme.colorScheme.primary)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
