-- What the generated jOOQ classes of de.zenlevio.crudular.schema.generated describe
create sequence crud_id_seq;

create table sample (
    id      bigint       not null,
    version integer      default 0,
    name    varchar(100) not null,
    constraint sample__pk primary key (id),
    constraint sample__bk unique (name)
);
