// The app's backend on this machine: the real parse-server on PostgreSQL, at 127.0.0.1:1337/parse.
const express = require('express');
const { ParseServer } = require('parse-server');
const pushAdapter = require('./push-adapter');

const config = {
  appId: 'brobet',
  clientKey: 'brobet-client-key',
  masterKey: 'brobet-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5432/brobet',
  serverURL: 'http://127.0.0.1:1337/parse',
  // The app creates Bet and Challenge rows, and reads other users' names, from the client.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  push: { adapter: pushAdapter },
};

async function main() {
  const app = express();
  // Stand-in for Parse.com's "client push" setting: the app sends pushes with only the client
  // key, and parse-server wants the master key on /push.
  app.post('/parse/push', (req, res, next) => {
    req.headers['x-parse-master-key'] = config.masterKey;
    next();
  });
  const server = new ParseServer(config);
  await server.start();
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1', () => console.log('parse-server on http://127.0.0.1:1337/parse'));
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
