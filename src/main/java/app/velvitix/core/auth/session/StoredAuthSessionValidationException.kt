/*
 * Reports which stored session field failed validation, naming only the field, not its value.
 */
package app.velvitix.core.auth.session

internal class StoredAuthSessionValidationException(val field: String) :
    Exception("Auth session value is invalid: $field")
