/*
 * Receives switch-environment progress as three strings; IpcPkgImpl delivers each call on the main
 * loop. The constants name the possible stage values and error values.
 */
package com.dorsazo.pkg

interface SwitchEnvListener {
    fun onSwitchProgress(stage: String, stageDesc: String, data: String)

    companion object {
        const val STAGE_REQUEST_API = "request-api"
        const val STAGE_DOWNLOADING = "downloading"
        const val STAGE_INSTALLING = "installing"
        const val STAGE_CANCEL = "cancel"
        const val STAGE_ERROR = "error"

        // Error codes, kept separate from the stage names above.
        const val ERROR_ROM_BROKEN = "rom-broken"
        const val ERROR_NETWORK = "network"
        const val ERROR_API = "api"
        const val ERROR_INSTALL = "install"
        const val ERROR_UNKNOW = "unknow"
    }
}
