/*
 * Runs the SMS code resend countdown off the main thread and sends one formatted time string per
 * second to the verification view. Resend is switched off in onPreExecute and back on in
 * onPostExecute, which also lowers the stored resend count by one and clears the stored resend
 * time.
 */
package com.core.authentication.workers

import android.os.AsyncTask

import com.core.authentication.PhoneAuthenticationVerificationContract
import com.core.base.utils.CustomSharedPrefs
import com.core.base.utils.Utils

class SmsCodeCounterTask(private val smsCodeCounterParam: SmsCodeCounterParam) : AsyncTask<Void, String, String>() {

    override fun onPreExecute() {
        smsCodeCounterParam.view?.setResendCodeStatus(false)
    }

    override fun doInBackground(vararg params: Void?): String {
        var remainingTime = smsCodeCounterParam.remainingTime
        // Each pass subtracts before it sleeps and publishes, so a start of 3000 publishes the
        // strings for 2000, 1000 and 0, about three seconds in total.
        while (remainingTime > 0) {
            remainingTime -= 1000
            Thread.sleep(1000)
            // publishProgress hands the value to onProgressUpdate on the main thread.
            publishProgress(Utils.generateMinAndSecFromTimestamp(remainingTime))
        }
        return "00:00"
    }

    override fun onProgressUpdate(vararg values: String?) {
        super.onProgressUpdate(*values)
        if (values.isNotEmpty()) values[0]?.let { smsCodeCounterParam.view?.setCounter(it) }
    }

    override fun onPostExecute(result: String?) {
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setResendSmsCodeCount(
            (CustomSharedPrefs.instance.getCustomSharedPrefs()?.getResendSmsCodeCount() ?: 0) - 1)
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setResendSmsCodeTime(0)
        smsCodeCounterParam.view?.setCounter("00:00")
        smsCodeCounterParam.view?.setResendCodeStatus(true)
        super.onPostExecute(result)
    }

    data class SmsCodeCounterParam(val view: PhoneAuthenticationVerificationContract.View?, val remainingTime: Long)

}
