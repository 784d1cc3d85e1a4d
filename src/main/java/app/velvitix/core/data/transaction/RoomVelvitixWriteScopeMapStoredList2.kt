package app.velvitix.core.data.transaction
