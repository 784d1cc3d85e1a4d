package app.velvitix.core.auth.password

// Strength levels reported by AccountPasswordPolicy.strength.
enum class AccountPasswordStrength { WEAK, MEDIUM, STRONG }
