/*
 * Three language choices, ZH, EN and LOCAL, with no data attached.
 */
package com.galsanix.sdk.domains

enum class Language {
    ZH,
    EN,
    LOCAL
}
