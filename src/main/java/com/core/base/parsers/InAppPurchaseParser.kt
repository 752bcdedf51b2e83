/*
 * Parser that adds no members to BaseApiResponseParser. Its constructor is private, so an instance
 * comes only from the nested builder, through builder().build().
 */
package com.core.base.parsers

import com.core.base.utils.api.BaseApiResponseParser

class InAppPurchaseParser private constructor() : BaseApiResponseParser() {

    class InAppPurchaseParserBuilder private constructor() {
        companion object {
            fun builder(): InAppPurchaseParserBuilder {
                return InAppPurchaseParserBuilder()
            }
        }

        /**
         * Each call returns a new parser rather than a shared one.
         */
        fun build(): InAppPurchaseParser {
            return InAppPurchaseParser()
        }
    }
}
