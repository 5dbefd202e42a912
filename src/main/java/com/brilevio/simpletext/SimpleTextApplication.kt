package com.brilevio.simpletext

import android.app.Application

/** Application entry point. */
class SimpleTextApplication : Application()
