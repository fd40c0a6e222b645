// Stand-in for the device-management backend (a server that commands the phones): it keeps devices
// in memory, keyed by androidId, answers the app's registration and status polls, and pushes the
// targets that PUT /api/devices/{androidId} sets to the phone's Socket.IO room.
// Start: PORT=3000 node server.js
const http = require('http');
const { Server } = require('socket.io');

const devices = new Map();

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function handle(req, res, data) {
  const target = req.url.match(/^\/api\/devices\/([^/?]+)$/);
  if (req.method === 'POST' && req.url === '/api/devices/register') {
    const known = devices.get(data.androidId);
    if (!known) {
      const device = { ...data, isLocked: data.isLocked === true, cameraDisabled: data.cameraDisabled === true };
      devices.set(device.androidId, device);
      return send(res, 201, device);
    }
    // What the phone reports is kept, but its targets stay the ones stored here.
    const { isLocked, cameraDisabled } = known;
    Object.assign(known, data, { isLocked, cameraDisabled });
    return send(res, 400, { message: 'Device already registered', isLocked, cameraDisabled });
  }
  if (req.method === 'PUT' && target) {
    const device = devices.get(decodeURIComponent(target[1]));
    if (!device) return send(res, 404, { message: 'Device not found' });
    for (const key of ['isLocked', 'cameraDisabled']) {
      if (typeof data[key] === 'boolean') device[key] = data[key];
    }
    io.to(device.androidId).emit('deviceUpdated', device);
    return send(res, 200, device);
  }
  send(res, 404, { message: 'Not found' });
}

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let data;
    try {
      data = body ? JSON.parse(body) : {};
    } catch (e) {
      return send(res, 400, { message: 'Body is not JSON' });
    }
    handle(req, res, data);
  });
});

const io = new Server(server);
io.on('connection', (socket) => {
  for (const event of ['register', 'join']) {
    socket.on(event, (androidId) => socket.join(String(androidId)));
  }
});

server.listen(Number(process.env.PORT || 3000), '127.0.0.1', () => {
  console.log(`Backend stand-in listening on http://127.0.0.1:${server.address().port}`);
});
