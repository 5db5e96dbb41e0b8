package com.quabevel.bingwanext.data.local.dao

/** A reversed receipt whose job is still live, with that job's status. */
data class ReversedLiveJob(val receipt: String?, val jobStatus: String?, val reversedAt: Long)
