package app.velvitix.core.designsystem

/**
 * Отступы системных панелей окна: сверху, снизу, слева и справа.
 */
data class MenuSafeInsets(val top: Int, val bottom: Int, val left: Int, val right: Int)
