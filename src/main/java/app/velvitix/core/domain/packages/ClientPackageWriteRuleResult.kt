package app.velvitix.core.domain.packages

sealed interface ClientPackageWriteRuleResult<out Value, out Failure> {
    data class Success<out Value>(val value: Value) : ClientPackageWriteRuleResult<Value, Nothing>
    data class Failed<out Failure>(val reason: Failure) : ClientPackageWriteRuleResult<Nothing, Failure>
}
