/*
 * Loads the class name once on creation and writes it back on save after a blank check.
 */
package com.zalmenix.app.ui.classprofile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.data.repo.ClassRepository
import kotlinx.coroutines.launch

class ClassEditViewModel(private val classRepository: ClassRepository) : ViewModel() {
    var name by mutableStateOf("")
    var nameError by mutableStateOf(false)

    init {
        // A class with no name yet shows an empty field.
        viewModelScope.launch { name = classRepository.getName().orEmpty() }
    }

    /** Saves, then [onSaved]; a blank name sets nameError instead. */
    fun save(onSaved: () -> Unit) {
        nameError = name.isBlank()
        // onSaved runs only after setName returns, inside viewModelScope.
        if (!nameError) viewModelScope.launch {
            classRepository.setName(name)
            onSaved()
        }
    }
}
