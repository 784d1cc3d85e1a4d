/*
 * Joins the editor, detail and accounting-overview presenter contracts into one type.
 */
package app.velvitix.feature.packages.ui

interface ClientPackagesPresenter :
    ClientPackageEditorPresenter,
    ClientPackageDetailPresenter,
    AccountingPackagesOverviewPresenter
