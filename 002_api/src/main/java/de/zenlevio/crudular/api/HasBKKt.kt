package de.zenlevio.crudular.api
