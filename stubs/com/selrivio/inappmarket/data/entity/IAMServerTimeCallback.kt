// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: the answer to a server-time request.
package com.selrivio.inappmarket.data.entity

interface IAMServerTimeCallback {
    fun onSuccess(serverTime: Long)
    fun onFail()
}
