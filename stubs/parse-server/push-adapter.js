// Stand-in for the devices' push services (GCM/APNs): no device can receive a push here.
// It records each push that parse-server asks it to send, with its message and the installations
// it targets (their user and channels), as one "PUSH {...}" line in the server's log, and answers
// each installation as sent.
module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    const to = installations.map(i => ({ user: i.user && i.user.objectId, channels: i.channels || [] }));
    console.log('PUSH ' + JSON.stringify({ alert: body.data && body.data.alert, to }));
    return Promise.resolve(installations.map(i => ({
      transmitted: true,
      device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
    })));
  },
};
