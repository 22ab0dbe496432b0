// The app's backend for local runs and tests: parse-server on PostgreSQL with the app's cloud code,
// written from the app's calls. Start it through backend.sh (it prepares PostgreSQL first).
const path = require('path');
process.env.PARSE_SERVER_LOGS_FOLDER ??= 'null'; // no ./logs dir: console only, backend.sh logs it
const { ParseServer, FileSystemAdapter } = require('parse-server');

process.chdir(__dirname); // FileSystemAdapter stores under ./files, relative to the working dir
const env = process.env;
const host = env.PARSE_HOST || '127.0.0.1';
const port = Number(env.PARSE_PORT || 1337);

ParseServer.startApp({
  appId: env.PARSE_APP_ID || 'fwdsportscard',
  clientKey: env.PARSE_CLIENT_KEY || 'fwdsportscard-client-key',
  masterKey: env.PARSE_MASTER_KEY || 'fwdsportscard-master-key', // local test key only
  masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
  databaseURI: env.DATABASE_URI || 'postgres://fwd:fwd@127.0.0.1:5432/fwdsportscard',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FileSystemAdapter(),
  serverURL: `http://127.0.0.1:${port}/parse`,
  publicServerURL: env.PARSE_PUBLIC_SERVER_URL || `http://127.0.0.1:${port}/parse`,
  allowClientClassCreation: true, // the app creates Event and Activity rows
  enforcePrivateUsers: false,     // other users' rows must be readable (search, cards, leaderboard)
  logsFolder: null,
  host,
  port,
  mountPath: '/parse',
}).then(() => console.log(`parse-server listening on http://${host}:${port}/parse`))
  .catch(e => { console.error(e); process.exit(1); });
