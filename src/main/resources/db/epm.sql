CREATE TABLE IF NOT EXISTS t_eb_decomposeadjust (fid BIGINT PRIMARY KEY, fmodel BIGINT, fentity BIGINT, faccount BIGINT, faudittrail BIGINT, fversion BIGINT);
