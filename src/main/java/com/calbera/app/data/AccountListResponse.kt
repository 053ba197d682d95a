/*
 * Wraps a list of accounts together with total, page and page-size numbers.
 */
package com.calbera.app.data

data class AccountListResponse(
    val items: List<Account>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
)
