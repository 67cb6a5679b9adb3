/*
 * Shows one text field for the class name with a save action in the top bar. The field and its
 * error flag live in ClassEditViewModel. Typing clears the error. Save returns through onBack only
 * once the name has been written, so a blank name keeps the user on this screen with the error
 * text shown.
 */
package com.zalmenix.app.ui.classprofile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.di.AppViewModelFactory

/** Rename the class; a blank name is refused. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClassEditScreen(onBack: () -> Unit) {
    // The application context is cast to ClassRecordApp to reach its container, which the factory
    // needs to build the view model.
    val app = LocalContext.current.applicationContext as ClassRecordApp
    val vm: ClassEditViewModel = viewModel(factory = AppViewModelFactory(app.container))

    // The field reads and writes vm.name directly. supportingText is null unless nameError is set,
    // so the error line takes no space otherwise.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.class_edit_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back))
                    }
                },
                actions = {
                    TextButton(onClick = { vm.save(onBack) }) {
                        Text(stringResource(R.string.action_save))
                    }
                },
            )
        },
    ) { pad ->
        OutlinedTextField(
            value = vm.name,
            onValueChange = { vm.name = it; vm.nameError = false },
            label = { Text(stringResource(R.string.class_edit_title)) },
            isError = vm.nameError,
            supportingText = if (vm.nameError) {
                { Text(stringResource(R.string.err_class_name_required)) }
            } else null,
            singleLine = true,
            modifier = Modifier.padding(pad).padding(16.dp).fillMaxWidth(),
        )
    }
}
