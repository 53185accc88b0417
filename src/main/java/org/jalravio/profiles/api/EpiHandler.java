/*
 * Callbacks the Epi request classes report to: onLogin first, then onError or onSuccess.
 */
package org.jalravio.profiles.api;

import org.jalravio.profiles.objects.BklLogin;

public interface EpiHandler {
    public void onLogin(BklLogin login);
    public void onSuccess(Object data);
    public void onError(int no, String content);
}
