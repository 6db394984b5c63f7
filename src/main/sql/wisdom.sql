-- The WISDOM database on PostgreSQL, behind the Oracle stand-in in stubs/.
-- (Re)creates the role and the database wisdom, then the tables, the stored functions and a few
-- sample rows. Run it as a superuser:
--   psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -q -f src/main/sql/wisdom.sql
\set QUIET on
SET client_min_messages = warning;
SELECT 'CREATE ROLE wisdom LOGIN PASSWORD ''wisdom''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'wisdom')
\gexec
DROP DATABASE IF EXISTS wisdom WITH (FORCE);
CREATE DATABASE wisdom OWNER wisdom;
\connect wisdom
SET ROLE wisdom;
SET client_min_messages = warning;

CREATE TABLE users (
  usid integer PRIMARY KEY,
  login_name varchar(64) NOT NULL UNIQUE,
  password varchar(64) NOT NULL,
  user_privileges varchar(256) NOT NULL DEFAULT ''
);

-- presentations, foils and the components that hold them
CREATE TABLE element (
  id integer PRIMARY KEY,
  title varchar(256),
  element_type integer NOT NULL  -- 1 master, 2 script, 3 foil, 4 shadow, 5 annotation, 6 presentation shadow
);
CREATE TABLE presentation (
  id integer PRIMARY KEY REFERENCES element (id),
  name varchar(128) NOT NULL UNIQUE
);
-- an element placed in a presentation or in another component, at position foil_number
CREATE TABLE component (
  id integer PRIMARY KEY REFERENCES element (id),
  presentation_id integer NOT NULL REFERENCES element (id),
  foil_number integer NOT NULL,
  hidden integer NOT NULL DEFAULT 0
);

CREATE TABLE foilworld (
  wid integer PRIMARY KEY,
  name varchar(128),
  owner_uid integer REFERENCES users (usid)
);
CREATE TABLE fw_contain_pr (
  foilworld_wid integer NOT NULL REFERENCES foilworld (wid),
  pres_pid integer NOT NULL REFERENCES presentation (id)
);
CREATE TABLE access_to_foilworld (
  user_uid integer NOT NULL REFERENCES users (usid),
  foilworld_wid integer NOT NULL REFERENCES foilworld (wid),
  access_mode varchar(8) NOT NULL  -- r or rw
);

CREATE TABLE general_property (
  prid integer PRIMARY KEY,
  search_name varchar(64) NOT NULL UNIQUE,
  def_value varchar(256) NOT NULL DEFAULT ''
);
CREATE TABLE element_general_property (
  element_id integer NOT NULL REFERENCES element (id),
  gen_prop_prid integer NOT NULL REFERENCES general_property (prid),
  value varchar(256) NOT NULL,
  PRIMARY KEY (element_id, gen_prop_prid)
);
CREATE TABLE image_property (
  prid integer PRIMARY KEY,
  search_name varchar(64) NOT NULL UNIQUE,
  def_value integer
);
CREATE TABLE element_image_property (
  element_id integer NOT NULL REFERENCES element (id),
  img_prop_prid integer NOT NULL REFERENCES image_property (prid),
  value integer NOT NULL,
  PRIMARY KEY (element_id, img_prop_prid)
);

-- the edu objects of an element: edu_type 1 image, 2 text, 5 add-on, 7 external, 8 thumbnail, 9 web page
CREATE TABLE eduobject (
  eid integer PRIMARY KEY,
  element_id integer NOT NULL REFERENCES element (id),
  edu_type integer NOT NULL,
  variant varchar(32) NOT NULL DEFAULT 'none',
  data_size integer,
  data bytea
);

-- wisdom_prop_func.g_gen_prN and g_img_prN: the property named search_name, taken from the
-- first of the N ids that has it set, else its default
CREATE SCHEMA wisdom_prop_func;
CREATE FUNCTION wisdom_prop_func.gen_value(p_name text, p_id integer) RETURNS varchar AS $$
  SELECT v.value FROM element_general_property v JOIN general_property p ON p.prid = v.gen_prop_prid
  WHERE p.search_name = p_name AND v.element_id = p_id
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.g_gen_pr0(p_name text) RETURNS varchar AS $$
  SELECT def_value FROM general_property WHERE search_name = p_name
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.g_gen_pr1(p_name text, p_id integer) RETURNS varchar AS $$
  SELECT coalesce(wisdom_prop_func.gen_value(p_name, p_id), wisdom_prop_func.g_gen_pr0(p_name))
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.g_gen_pr2(p_name text, p_id1 integer, p_id2 integer) RETURNS varchar AS $$
  SELECT coalesce(wisdom_prop_func.gen_value(p_name, p_id1), wisdom_prop_func.g_gen_pr1(p_name, p_id2))
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.g_gen_pr3(p_name text, p_id1 integer, p_id2 integer, p_id3 integer) RETURNS varchar AS $$
  SELECT coalesce(wisdom_prop_func.gen_value(p_name, p_id1), wisdom_prop_func.g_gen_pr2(p_name, p_id2, p_id3))
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.img_value(p_name text, p_id integer) RETURNS integer AS $$
  SELECT v.value FROM element_image_property v JOIN image_property p ON p.prid = v.img_prop_prid
  WHERE p.search_name = p_name AND v.element_id = p_id
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.g_img_pr0(p_name text) RETURNS integer AS $$
  SELECT def_value FROM image_property WHERE search_name = p_name
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.g_img_pr1(p_name text, p_id integer) RETURNS integer AS $$
  SELECT coalesce(wisdom_prop_func.img_value(p_name, p_id), wisdom_prop_func.g_img_pr0(p_name))
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.g_img_pr2(p_name text, p_id1 integer, p_id2 integer) RETURNS integer AS $$
  SELECT coalesce(wisdom_prop_func.img_value(p_name, p_id1), wisdom_prop_func.g_img_pr1(p_name, p_id2))
$$ LANGUAGE sql STABLE;
CREATE FUNCTION wisdom_prop_func.g_img_pr3(p_name text, p_id1 integer, p_id2 integer, p_id3 integer) RETURNS integer AS $$
  SELECT coalesce(wisdom_prop_func.img_value(p_name, p_id1), wisdom_prop_func.g_img_pr2(p_name, p_id2, p_id3))
$$ LANGUAGE sql STABLE;

-- wisdom_eduobject.get_eid: the EID of the element's edu object of that type and variant (the
-- callers pass 1 as the third argument, which this database does not need)
CREATE SCHEMA wisdom_eduobject;
CREATE FUNCTION wisdom_eduobject.get_eid(p_element integer, p_type integer, p_flag integer, p_variant text) RETURNS integer AS $$
  SELECT min(eid) FROM eduobject WHERE element_id = p_element AND edu_type = p_type AND variant = p_variant
$$ LANGUAGE sql STABLE;

-- sample rows
INSERT INTO users VALUES
  (1, 'admin', 'admin', '_CAN_USE_WW _CAN_EDIT'),
  (2, 'reader', 'reader', '_CAN_USE_WW'),
  (3, 'guest', 'guest', ''),
  (4, 'owner', 'owner', '_CAN_USE_WW'),
  (5, 'writer', 'writer', '_CAN_USE_WW');

INSERT INTO element VALUES
  (100, 'Welcome to WISDOM', 1),
  (101, 'Welcome', 3), (102, 'Agenda', 3), (103, 'Draft', 3), (104, 'Part two', 2),
  (105, 'Details', 4), (106, 'Examples', 3), (107, 'Summary', 6),
  (200, 'Internals', 1), (201, 'Design', 3), (202, 'Storage', 3);
INSERT INTO presentation VALUES (100, 'welcome'), (200, 'internals');
INSERT INTO component VALUES
  (101, 100, 1, 0), (102, 100, 2, 0), (103, 100, 3, 1), (104, 100, 4, 0), (107, 100, 5, 0),
  (106, 104, 1, 0), (105, 104, 2, 0),
  (201, 200, 1, 0), (202, 200, 2, 0);

INSERT INTO foilworld VALUES (1, 'Course', 4);
INSERT INTO fw_contain_pr VALUES (1, 200);
INSERT INTO access_to_foilworld VALUES (2, 1, 'r'), (5, 1, 'w');

INSERT INTO general_property VALUES (1, 'public_access', 'no_access'), (2, 'background', 'white');
INSERT INTO element_general_property VALUES (100, 1, 'guest'), (101, 2, 'blue'), (104, 2, 'green');
INSERT INTO image_property VALUES (1, 'image_width', 640);
INSERT INTO element_image_property VALUES (101, 1, 800), (104, 1, 320);

INSERT INTO eduobject (eid, element_id, edu_type, variant, data_size, data) VALUES
  (1, 101, 1, '160x120', 5, 'image'),
  (2, 101, 2, 'none', 19, convert_to('Welcome to the demo', 'UTF8')),
  (3, 101, 8, 'none', 5, 'thumb'),
  (4, 101, 1, '640x480', 5, 'large'),
  (5, 102, 2, 'none', 6, convert_to('Agenda', 'UTF8')),
  (6, 106, 9, 'none', 4, 'page');
