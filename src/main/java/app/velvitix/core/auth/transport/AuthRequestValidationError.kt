/*
 * Names each local request check that can fail; InvalidRequest carries one and puts its name in
 * the message.
 */
package app.velvitix.core.auth.transport

enum class AuthRequestValidationError {
    EMAIL_LENGTH,
    PASSWORD_LENGTH,
    LOGIN_PASSWORD_LENGTH,
    SETUP_TOKEN_LENGTH,
    REGISTRATION_CODE_FORMAT,
    DEVICE_NAME_LENGTH,
    APP_VERSION_LENGTH,
    REFRESH_TOKEN_LENGTH
}
