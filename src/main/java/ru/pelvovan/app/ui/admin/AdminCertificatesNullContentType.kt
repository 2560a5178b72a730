/*
 * Reports a null content type for every certificate in a lazy list.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.Certificate

object AdminCertificatesNullContentType : Function1<Certificate, Nothing?> {

    override fun invoke(it: Certificate) = null

}
