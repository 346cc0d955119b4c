package com.syvemex.shellapp

/** The one running PHP server, shared by the start in MainActivity and its exit. */
object ServerVers {
    @Volatile
    private var runningServer = false

    @Volatile
    private var phpServerHelper: PhpServerHelper? = null

    fun setRunningServer(running: Boolean) {
        runningServer = running
    }

    fun isRunningServer(): Boolean = runningServer

    fun getPhpServerHelper(): PhpServerHelper? = phpServerHelper

    fun setPhpServerHelper(helper: PhpServerHelper?) {
        phpServerHelper = helper
    }
}
