package de.zenlevio.crudular.springbootstarter

// sentinel type to make sure that repos are configured in the right order
object ReposConfigured
