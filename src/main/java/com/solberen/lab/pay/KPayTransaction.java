/*
 * Carries one payment transaction: product, transaction id, purchase data, signature, error text
 * and quantity (default 1). It is serialised to JSON through JSONHelper.
 */
package com.solberen.lab.pay;

import com.solberen.lab.core.JSONHelper;

class KPayTransaction {
    public String productIdentifier;
    public String transactionIdentifier;
    public String purchaseData;
    public String dataSignature;
    public String error_string;
    public int quantity = 1;

    public KPayTransaction() {
    }

    public KPayTransaction setErrorString(String str) {
        this.error_string = str;
        return this;
    }

    public String toJsonString() {
        return JSONHelper.toJSON(this);
    }
}
