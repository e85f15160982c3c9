-- Stand-in for the ITSM's own tables, which are not part of this program:
-- only the tables and columns that MessengerLinkKBQuery reads and updates.
CREATE TABLE awf_user (
    user_key VARCHAR(128) PRIMARY KEY,
    user_id VARCHAR(128) NOT NULL
);

CREATE TABLE wf_instance (
    instance_id VARCHAR(128) PRIMARY KEY,
    document_no VARCHAR(128) NOT NULL
);

CREATE TABLE awf_notification (
    notification_id VARCHAR(128) PRIMARY KEY,
    title VARCHAR(512) NOT NULL,
    message TEXT,
    instance_id VARCHAR(128) NOT NULL REFERENCES wf_instance (instance_id),
    received_user VARCHAR(128) NOT NULL REFERENCES awf_user (user_key),
    target VARCHAR(128) NOT NULL,
    display_yn BOOLEAN NOT NULL DEFAULT FALSE,
    confirm_yn BOOLEAN NOT NULL DEFAULT FALSE
);
