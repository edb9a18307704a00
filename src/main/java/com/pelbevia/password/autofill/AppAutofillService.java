/*
 * Android autofill service; its save handler gathers the view structures that a save request
 * carries.
 */
package com.pelbevia.password.autofill;

import android.app.assist.AssistStructure;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;

import java.util.List;
import java.util.stream.Collectors;

public class AppAutofillService extends AutofillService {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {

    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        // A save request holds the fill contexts of the fill requests made before it, and the
        // structure is taken from each of them.
        List<FillContext> fillContextList = request.getFillContexts();
        List<AssistStructure> assistStructureList = fillContextList.stream().map(FillContext::getStructure).collect(Collectors.toList());
        // The last context holds the most recent screen structure; this relies on the list being
        // non-empty, since get(-1) on an empty list throws.
        AssistStructure assistStructure = fillContextList.get(fillContextList.size() - 1).getStructure();
    }
}
