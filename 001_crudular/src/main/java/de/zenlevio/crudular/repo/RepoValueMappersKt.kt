package de.zenlevio.crudular.repo
