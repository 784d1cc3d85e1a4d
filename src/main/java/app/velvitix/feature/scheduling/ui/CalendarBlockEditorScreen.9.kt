package app.velvitix.feature.scheduling.ui
