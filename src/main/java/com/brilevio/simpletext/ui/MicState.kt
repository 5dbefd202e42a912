/*
 * Lists the microphone states: idle, recording and transcribing.
 */
package com.brilevio.simpletext.ui

enum class MicState { IDLE, RECORDING, TRANSCRIBING }
