package app.velvitix.core.sync
