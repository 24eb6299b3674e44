/*
 * Builds request code 11, a POST to "purchase" with the auth flag set. It sends the store
 * transaction fields as form parameters, plus the stored password, the device UUID and a combined
 * info string.
 */
package com.galsario.remote.fulong.request;

import android.os.Build;
import android.text.TextUtils;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class PurchaseRequest extends BaseRequest {
    public PurchaseRequest(FulongSettings settings, String sku, String price, String currency, String timestamp, String transaction,
                           String receipt, String oem, String storenum, String osVer) {
        super(settings);
        this.setRequestCode(11);
        this.setMethod(StHttpRequest.HttpMethod.POST);
        this.setPath("purchase");
        this.setAuthRequired(true);
        this.addFormParam("sku", sku);
        this.addFormParam("price", price);
        this.addFormParam("currency", currency);
        this.addFormParam("timestamp", timestamp);
        this.addFormParam("transaction", transaction);
        this.addFormParam("receipt", receipt);
        // oem is left out entirely when it is null or empty.
        if (!TextUtils.isEmpty(oem)) {
            this.addFormParam("oem", oem);
        }
        this.addFormParam("password", settings.getPassword());
        this.addFormParam("os", "2");
        this.addFormParam("dev_uuid", settings.getUuid());

        // For example, storenum "gp" and osVer "X1" give store=gp,device=X1,os=2,osver=<SDK_INT>.
        // osVer fills the device part, while osver carries the platform API level.
        String info = "store=" + storenum;
        String devInfo = "device=" + osVer;
        info += "," + devInfo;
        info += ",os=2";
        info += ",osver=" + Build.VERSION.SDK_INT;
        this.addFormParam("info", info);
    }
}
