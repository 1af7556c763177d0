// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: an item of the host app that the market can sell.
package com.selrivio.inappmarket.data.entity

interface IAMInventoryItem
