package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

public interface OnKingIdLoginCallback {

    void onSuccess(AccessToken token);

    void onFailed(KingIdException exception);

    void onCancel();
}
