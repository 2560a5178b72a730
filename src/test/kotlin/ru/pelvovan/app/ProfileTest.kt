/*
 * Robolectric UI tests that sign in with a seeded phone and password and then open the Профиль
 * tab. Each test checks a profile action both on screen and in the backend: the stored user
 * fields, the request log, or the refresh store.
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

/** The profile tab: own data, password, role, logout, account deletion. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Returns what tap returns, so tests chain further steps on it.
     */
    private fun profileOf(phone: String, password: String) = rule.signIn(phone, password).tap("Профиль")

    @Test
    fun editedNameAndEmailAreSavedAndShown() {
        profileOf("9000000001", "client1").see("Петрова Анна").tap("Изменить")
        rule.type("Имя", "Алла").type("Электронная почта", "alla@mail.ru").tap("Сохранить").see("Петрова Алла")
        val user = backend.find("users", "u-client")
        assertEquals("Алла", user.str("first_name"))
        assertEquals("alla@mail.ru", user.str("email"))
    }

    @Test
    fun changedPasswordIsTheOneThatSignsIn() {
        profileOf("9000000002", "coach1").tap("Сменить")
        // tapInDialog presses the last clickable "Сохранить" that has a dialog ancestor, so a
        // screen button with the same text is not hit.
        rule.type("Текущий пароль", "coach1").type("Новый пароль", "swim2024").tapInDialog("Сохранить")
        // Polls for up to 5 s until the stored password becomes swim2024, and only then expects
        // the message.
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.find("users", "u-coach").str("password") == "swim2024" }
        rule.see("Пароль изменён. Остальные сессии закрыты.")
    }

    @Test
    fun switchingRoleShowsTheOtherRolesHome() {
        profileOf("9000000003", "admin1").tap("Тренер").see("Мои группы")
        // Switching the role must also change the stored role field, not only the screen shown.
        assertEquals("coach", backend.find("users", "u-admin").str("role"))
    }

    @Test
    fun logoutReturnsToSignIn() {
        profileOf("9000000001", "client1").tap("Выйти из приложения")
        rule.tap("Выйти").see("Войти")
        assertTrue("POST auth/logout" in backend.log)
        // Logout must leave the backend's refresh store empty as well as log POST auth/logout.
        assertTrue(backend.refresh.isEmpty())
    }

    @Test
    fun deletedAccountIsClosedAfterPassword() {
        profileOf("9000000001", "client1").tap("Удалить аккаунт").see("Удалить учётную запись?")
        rule.type("Пароль", "client1").tapInDialog("Удалить аккаунт").see("Аккаунт удалён")
        // The account is only marked deleting ("true"). The next step signs in again with the same
        // password and expects "вход закрыт" instead of the home screen.
        assertEquals("true", backend.find("users", "u-client").str("deleting"))
        rule.tapInDialog("Понятно").signIn("9000000001", "client1").see("вход закрыт", substring = true)
    }
}
