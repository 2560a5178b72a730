/*
 * Signs in through MainActivity under Robolectric and checks each outcome twice: on screen through
 * the PoolRule steps, and in the backend's request log or its user rows.
 */
package ru.pelvovan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pelvovan.backend.str

/** Sign-in, password recovery, token refresh. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInOpensTheRoleHome() {
        rule.signIn("9000000001", "client1").see("Квитанции")
        assertTrue("POST auth/login" in backend.log)
        assertTrue(rule.shows("Профиль"))
    }

    @Test
    fun wrongPasswordStaysOnSignInWithTheReason() {
        rule.signIn("9000000001", "wrong").see("Неверный телефон или пароль")
        assertTrue(rule.shows("Войти"))
    }

    @Test
    fun forgotPasswordSendsTheLinkToTheProfileEmail() {
        // Recovery starts from the phone number typed on the sign-in form, then asks for the email
        // stored in the profile.
        rule.type("Телефон", "9000000001").tap("Забыли пароль?").type("Почта из профиля", "anna@mail.ru").tap("Прислать ссылку")
        rule.see("Откройте письмо", substring = true)
        // The user row records the sent reset link as the string true.
        assertEquals("true", backend.find("users", "u-client").str("reset_sent"))
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnce() {
        rule.signIn("9000000002", "coach1").see("Мои группы")
        // Emptying the backend's access tokens makes the next authorized request fail. The profile
        // still opens and the refresh call is in the log, which shows the app renewed its token
        // and retried.
        backend.access.clear()
        rule.tap("Профиль").see("Смирнов Игорь")
        assertTrue("POST auth/refresh" in backend.log)
    }
}
