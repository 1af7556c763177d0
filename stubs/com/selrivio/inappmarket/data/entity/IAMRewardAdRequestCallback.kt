// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: the request the market hands on when it wants the host to show a rewarded ad.
package com.selrivio.inappmarket.data.entity

interface IAMRewardAdRequestCallback
